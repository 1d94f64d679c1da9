/*
 * Deletes every SavedQuery whose query text is exactly "#issues", logging the name and id of each
 * one, then records the refactoring as applied. It runs only when the usual checks pass and a JVM
 * system property opts in.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRemoveSavedQueriesWithAllIssues extends Refactoring {
    protected static Log log = LogFactory.getLog(RefactoringRemoveSavedQueriesWithAllIssues.class);

    public RefactoringRemoveSavedQueriesWithAllIssues() {
    }

    @Override
    public boolean shouldApply(Entity metaData) {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case. When the property is absent, this refactoring is skipped even if it has
        // not been applied yet.
        return super.shouldApply(metaData) && Boolean.getBoolean("jetbrains.youtrack.refactoring.removeAllIssuesSavedQueries");
    }

    @Override
    public void apply(final Entity metaData) {
        // The match is exact, so a query such as "#issues sort by" is not deleted. The results are
        // copied into a list before the loop removes entities from the set being queried.
        final Collection<Entity> queries = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "SavedQuery", new PropertyEqual("query", "#issues")))).toListSequence();
        CollectionSequence.fromCollection(queries).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                if (log.isInfoEnabled()) {
                    log.info("Deleting saved query name:'" + ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())) + "' id: " + it.getId().toString());
                }
                // A saved query without a name is logged with the null-name placeholder.
                EntityOperations.remove(it);
            }
        });
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
    }
}
