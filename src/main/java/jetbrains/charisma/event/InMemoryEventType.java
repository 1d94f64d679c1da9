/*
 * In-memory event kinds recorded during a flush, each mapped by toPersistent to the matching
 * persistent EventTypeImpl entity.
 */
package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.EventTypeImpl;

public enum InMemoryEventType {
  ADD, REMOVE, MODIFY, MODIFY_PROPERTY, MODIFY_LINK, MODIFY_STUB;

  public Entity toPersistent() {

    switch (this) {
      case ADD:
        return EventTypeImpl.ADD.get();
      case REMOVE:
        return EventTypeImpl.REMOVE.get();
      case MODIFY:
        return EventTypeImpl.MODIFY.get();
      case MODIFY_PROPERTY:
        return EventTypeImpl.MODIFY_PROPERTY.get();
      case MODIFY_LINK:
        return EventTypeImpl.MODIFY_LINK.get();
      case MODIFY_STUB:
        return EventTypeImpl.MODIFY_STUB.get();
      // Unreachable while every constant has a case above; a new constant without one fails here.
      default:
        throw new IllegalStateException("Unrecognized event type");
    }
  }

}
