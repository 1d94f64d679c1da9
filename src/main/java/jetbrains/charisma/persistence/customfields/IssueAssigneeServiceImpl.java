package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.customfields.IssueAssigneeService;

/**
 * Bean "issueAssigneeService": the assignee field (bean "issueAssignee") in commands.
 */
public class IssueAssigneeServiceImpl implements IssueAssigneeService {
  /**
   * The first alias of the assignee field, or the name of the given field: "assignee ".
   */
  public StringBuilder getFirstAlias(Entity prototype) {
    String aliases = ((SuppliedField) ServiceLocator.getBean("issueAssignee")).getAliases(null);
    if (aliases == null || aliases.length() == 0) {
      aliases = (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, "");
    }
    int comma = aliases.indexOf(',');
    return new StringBuilder((comma < 0 ? aliases : aliases.substring(0, comma)).trim());
  }
}
