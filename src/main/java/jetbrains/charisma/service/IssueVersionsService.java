/*
 * Builds the list of version names that can be offered for an issue. It reads the bundles behind
 * the issue's affected-versions and fix-versions project fields, taken from two supplied-field
 * beans, and returns the value presentations of whichever bundles exist. When both fields share
 * one bundle, its names are returned once instead of twice.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueVersionsService {
  public IssueVersionsService() {
  }

  public static Iterable<String> getProjectVersions(Entity issue) {
    Entity affected = ((SuppliedField) ServiceLocator.getBean("issueAffectedVersions")).getProjectField(issue);
    Entity fix = ((SuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(issue);

    // A missing field gives a null bundle, so getBundle is never called on null. The checks below
    // then work only on bundles.
    Entity affectedBundle = (EntityOperations.equals(affected, null) ? null : ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(affected, "ProjectCustomField")).getBundle(affected));
    Entity fixBundle = (EntityOperations.equals(fix, null) ? null : ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(fix, "ProjectCustomField")).getBundle(fix));

    // Cases: only a fix bundle, or both fields using the same bundle, returns that bundle's names.
    // Two different bundles return the fix names followed by the affected names. Only an affected
    // bundle returns its names. No bundle at all reaches the empty result at the end.
    if (!(EntityOperations.equals(fixBundle, null))) {
      if (EntityOperations.equals(affectedBundle, fixBundle) || EntityOperations.equals(affectedBundle, null)) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(fixBundle, "Bundle")).getValuePresentations(fixBundle);
      }
      // The fix bundle's names come first, then the affected bundle's names, joined as one
      // sequence.
      return Sequence.fromIterable(((BundleImpl) DnqUtils.getPersistentClassInstance(fixBundle, "Bundle")).getValuePresentations(fixBundle)).concat(Sequence.fromIterable(((BundleImpl) DnqUtils.getPersistentClassInstance(affectedBundle, "Bundle")).getValuePresentations(affectedBundle)));
    } else {
      if (!(EntityOperations.equals(affectedBundle, null))) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(affectedBundle, "Bundle")).getValuePresentations(affectedBundle);
      }
    }
    // An empty sequence rather than null, so callers can always iterate the result.
    return Sequence.fromIterable(Collections.<String>emptyList());
  }
}
