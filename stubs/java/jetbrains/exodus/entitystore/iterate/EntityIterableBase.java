// Stand-in for the maker's entity store: base of the entity sequences; each iteration computes the entities anew.
package jetbrains.exodus.entitystore.iterate;

import java.util.Collections;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

public abstract class EntityIterableBase implements EntityIterable {
  public static final EntityIterableBase EMPTY = new EntityIterableBase() {
    protected List<Entity> toList() {
      return Collections.emptyList();
    }
  };

  /**
   * The entities, computed at the time of the call.
   */
  protected abstract List<Entity> toList();

  public EntityIterator iterator() {
    return new EntityIteratorBase(toList().iterator());
  }

  public Entity getFirst() {
    List<Entity> list = toList();
    return list.isEmpty() ? null : list.get(0);
  }

  public EntityIterableBase getSource() {
    return this;
  }

  @SuppressWarnings("unchecked")
  public <T> T toSet(PersistentStoreTransaction txn) {
    return (T) new EntityIdSet(toList());
  }
}
