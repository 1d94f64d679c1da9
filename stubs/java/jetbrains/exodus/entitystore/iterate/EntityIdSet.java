// Stand-in for the maker's entity store: the ids of a set of entities.
package jetbrains.exodus.entitystore.iterate;

import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;

public class EntityIdSet {
  private final Set<EntityId> ids = new HashSet<EntityId>();

  public EntityIdSet(Iterable<Entity> entities) {
    for (Entity entity : entities) {
      ids.add(entity.getId());
    }
  }

  public boolean contains(int typeId, long localId) {
    return ids.contains(new PersistentEntityId(typeId, localId));
  }
}
