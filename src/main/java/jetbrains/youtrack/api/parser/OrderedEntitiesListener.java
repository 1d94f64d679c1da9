package jetbrains.youtrack.api.parser;

import jetbrains.exodus.entitystore.EntityId;

/**
 * Told of each entity as an ordered result puts it in place.
 */
public interface OrderedEntitiesListener {
  void onEntityOrdered(EntityId id);

  void onChildEntityOrdered(EntityId id);
}
