/*
 * Rewrites the localized names of translatable issue link prototypes when the locale changes. It
 * queries all IssueLinkPrototype entities and keeps those the persistent class reports as
 * translatable. For each one it either clears the three localized properties, when the new locale
 * is the default, or fills them from the SuppliedIssueLink entry whose name matches the
 * prototype's name property.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.l10n.ITranslator;
import jetbrains.youtrack.api.l10n.LocalizationService;

public class IssueLinkPrototypeTranslator implements ITranslator {

    @Override
    public void toLocale(Locale fromLocale, Locale locale) {
        final Iterable<Entity> linkPrototypes = Sequence.fromIterable(QueryOperations.queryGetAll("IssueLinkPrototype")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "IssueLinkPrototype")).isTranslatableLink(it);
            }
        });
        for (Entity linkPrototype : linkPrototypes) {
            // The default-locale test depends only on locale, so every prototype in one call takes
            // the same branch.
            if (((LocalizationService)ServiceLocator.getBean("localizationController")).isDefaultLocale(locale)) {
                PrimitiveAssociationSemantics.set(linkPrototype, "localizedName", null, String.class);
                PrimitiveAssociationSemantics.set(linkPrototype, "localizedSourceToTarget", null, String.class);
                PrimitiveAssociationSemantics.set(linkPrototype, "localizedTargetToSource", null, String.class);
            } else {
                // The lookup uses the stored name property, so each translatable prototype's name
                // is expected to match a SuppliedIssueLink entry.
                SuppliedIssueLink textProperties = SuppliedIssueLink.getByName((String) PrimitiveAssociationSemantics.get(linkPrototype, "name", String.class, null));
                PrimitiveAssociationSemantics.set(linkPrototype, "localizedName", textProperties.getName(locale), String.class);
                PrimitiveAssociationSemantics.set(linkPrototype, "localizedTargetToSource", textProperties.getTargetToSource(locale), String.class);
                PrimitiveAssociationSemantics.set(linkPrototype, "localizedSourceToTarget", textProperties.getSourceToTarget(locale), String.class);
            }
        }
    }

    @Override
    public int getOrdinal() {
        return 50;
    }
}
