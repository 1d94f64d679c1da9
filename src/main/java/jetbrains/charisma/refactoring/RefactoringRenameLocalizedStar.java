/*
 * Renames issue tags whose name is an older localized star name to the star name now in use. This
 * is done only when the application locale is set and is not US English. The mapping is keyed by
 * the current star name and looks up the old name to replace. After any renaming, the session is
 * flushed and the refactoring is recorded as applied, whatever the locale is.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRenameLocalizedStar extends Refactoring {

    public RefactoringRenameLocalizedStar() {
    }

    @Override
    public void apply(Entity metaData) {
        String locale = ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).getLocaleInternalIdentifier(metaData);
        // With a null or US locale nothing is renamed, but the refactoring is still marked as
        // applied below.
        if (locale != null && !locale.equals(Locale.US.toString())) {
            // current star name -> old localized name to be replaced
            Map<String, String> mapping = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{"Звезда", "Stern"}).withValues(new String[]{"Отметить", "Sternchen"});
            // The lookup uses the star name the StarService reports now. For example, "Stern" maps
            // to "Sternchen", so tags named "Sternchen" are renamed to "Stern".
            String currentStarName = ((StarService) ServiceLocator.getBean("starService")).getStarName();
            String bedStarName = MapSequence.fromMap(mapping).get(currentStarName);
            // A current star name missing from the mapping leaves every tag untouched.
            if (bedStarName != null) {
                // The matching tags are copied into a list first, because setting the name changes
                // the property the query filters on.
                for (Entity tag : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "IssueTag", new PropertyEqual("name", bedStarName)))).toListSequence()) {
                    PrimitiveAssociationSemantics.set(tag, "name", currentStarName, String.class);
                }
            }
        }
        // Flush the renamed tags before saving the applied mark.
        DnqUtils.getCurrentTransientSession().flush();
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
    }
}
