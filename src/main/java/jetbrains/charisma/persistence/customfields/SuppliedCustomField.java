package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Locale;

import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A custom field the program knows by name (beans "issueAssignee", "issueType", "issueFixVersions",
 * "issueAffectedVersions", "issueFixBuild"), with the aliases commands know it by (comma separated).
 */
public class SuppliedCustomField implements SuppliedField {
  private String name;
  private String aliases;

  public void setName(String name) {
    this.name = name;
  }

  public void setAliases(String aliases) {
    this.aliases = aliases;
  }

  public Entity getPrototypeNullable() {
    return CustomFieldPrototypeImpl.find(name);
  }

  /**
   * The field in the project (or in the project of an issue); null if the project has no such field.
   */
  public Entity getProjectField(Entity project) {
    if (DnqUtils._instanceOf(project, "Issue")) {
      project = AssociationSemantics.getToOne(project, "project");
    }
    Entity prototype = getPrototypeNullable();
    if (project == null || prototype == null) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
  }

  public String getFieldName(Locale locale) {
    return name;
  }

  public String getAliases(Locale locale) {
    return aliases == null ? name.toLowerCase() : aliases;
  }
}
