package jetbrains.charisma.workflow.exceptions;

import jetbrains.exodus.entitystore.Entity;

/**
 * A workflow rule refused a change of an issue.
 */
public class WorkflowException extends RuntimeException {
  private final Entity issue;

  public WorkflowException(String message, Entity issue) {
    super(message);
    this.issue = issue;
  }

  public Entity getIssue() {
    return issue;
  }
}
