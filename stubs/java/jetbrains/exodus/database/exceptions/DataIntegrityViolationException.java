// Stand-in for the maker's transient store: one broken constraint found at flush, with a text for the user.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

public abstract class DataIntegrityViolationException extends RuntimeException {
  final String displayMessage;
  private final EntityId entityId;

  protected DataIntegrityViolationException(String message, String displayMessage, Entity entity) {
    super(message);
    this.displayMessage = displayMessage == null ? message : displayMessage;
    this.entityId = entity == null ? null : entity.getId();
  }

  public EntityId getEntityId() {
    return entityId;
  }
}
