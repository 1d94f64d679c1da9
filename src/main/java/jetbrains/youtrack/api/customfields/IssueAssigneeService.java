package jetbrains.youtrack.api.customfields;

import jetbrains.exodus.entitystore.Entity;

/**
 * Bean "issueAssigneeService": how commands name the assignee field.
 */
public interface IssueAssigneeService {
  /**
   * The first name commands know the field by, to append the rest of a command to.
   */
  StringBuilder getFirstAlias(Entity prototype);
}
