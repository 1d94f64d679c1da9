/*
 * Sets an issue's fixed-in-build custom field from a build name, and reports whether the bundle
 * behind that field can be edited. Both methods get the project field from the "issueFixBuild"
 * supplied-field bean. When no field is found, they return early: setFixedInBuild does nothing and
 * isFixedInBuildBundleAccessible returns false. setFixedInBuild stores an existing value when the
 * name converts to one, and adds a new value only when createBuild is true.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueBuildService {
  public IssueBuildService() {
  }

  public static void setFixedInBuild(Entity issue, String buildName, boolean createBuild) {
    // The field is looked up through the issue's "project" link. isFixedInBuildBundleAccessible
    // passes the issue itself instead.
    Entity pcf = ((SuppliedField) ServiceLocator.getBean("issueFixBuild")).getProjectField(AssociationSemantics.getToOne(issue, "project"));
    if (EntityOperations.equals(pcf, null)) {
      return;
    }
    // A name that already converts to a field value is stored as that value. Otherwise a new value
    // is added only if createBuild allows it. When neither holds, the issue is left unchanged and
    // no error is raised.
    if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).canCreateValueFromString(buildName, pcf)) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(pcf, "prototype"), "CustomFieldPrototype")).setValue(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).createValueFromString(buildName, pcf), AssociationSemantics.getToOne(pcf, "prototype"));
    } else if (createBuild) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(pcf, "prototype"), "CustomFieldPrototype")).setValue(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).addValue(buildName, pcf), AssociationSemantics.getToOne(pcf, "prototype"));
    }
  }

  public static boolean isFixedInBuildBundleAccessible(Entity issue) {
    Entity pcf = ((SuppliedField) ServiceLocator.getBean("issueFixBuild")).getProjectField(issue);
    if (EntityOperations.equals(pcf, null)) {
      return false;
    }
    // A field without a bundle has no values to edit, so it counts as not accessible.
    Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getBundle(pcf);
    if (EntityOperations.equals(bundle, null)) {
      return false;
    }
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isEditable(bundle);
  }
}
