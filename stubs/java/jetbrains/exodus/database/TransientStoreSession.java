// Stand-in for the maker's transient store: a session (transaction) bound to a thread.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;

public interface TransientStoreSession {
  boolean isOpened();

  void flush();

  void revert();

  void commit();

  void abort();

  Entity getEntity(EntityId id);

  Entity newEntity(Entity persistentEntity);

  EntityId toEntityId(String id);

  EntityIterable createPersistentEntityIterableWrapper(EntityIterable persistentIterable);

  TransientChangesTracker getTransientChangesTracker();
}
