// Stand-in for the maker's transient store: listener of the changes of entities, called while a session flushes
// (Sync: before the constraints are checked, SyncAfterConstraints: after, Async: once the changes are saved).
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface IEntityListener<T extends Entity> {
  void addedSync(T added);

  void addedSyncAfterConstraints(T added);

  void addedAsync(T added);

  void updatedSync(T old, T current);

  void updatedSyncAfterConstraints(T old, T current);

  void updatedAsync(T old, T current);

  void removedSyncBeforeFlush(T removed);

  void removedSync(T removed);

  void removedSyncAfterConstraints(T removed);

  void removedAsync(T removed);
}
