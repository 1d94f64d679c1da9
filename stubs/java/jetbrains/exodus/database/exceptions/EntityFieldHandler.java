// Stand-in for the maker's transient store: names a field (property or link) of an entity.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.EntityId;

public class EntityFieldHandler {
  private final EntityId entityId;
  private final String fieldName;

  private EntityFieldHandler(EntityId entityId, String fieldName) {
    this.entityId = entityId;
    this.fieldName = fieldName;
  }

  public static EntityFieldHandler create(EntityId entityId, String fieldName) {
    return new EntityFieldHandler(entityId, fieldName);
  }

  public String toString() {
    return entityId + "." + fieldName;
  }
}
