package jetbrains.charisma.workflow.exceptions;

import jetbrains.exodus.entitystore.Entity;

/**
 * A field of the issue must have a value.
 */
public class FieldRequiredException extends WorkflowException {
  public FieldRequiredException(String message, Entity issue) {
    super(message, issue);
  }
}
