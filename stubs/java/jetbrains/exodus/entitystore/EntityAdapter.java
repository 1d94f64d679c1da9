// Stand-in for the maker's entity store: an entity listener whose callbacks do nothing until overridden.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.database.IEntityListener;

public class EntityAdapter<T extends Entity> implements IEntityListener<T> {
  // every callback is optional: a subclass overrides the ones it wants

  public void addedSync(T added) {
  }

  public void addedSyncAfterConstraints(T added) {
  }

  public void addedAsync(T added) {
  }

  public void updatedSync(T old, T current) {
  }

  public void updatedSyncAfterConstraints(T old, T current) {
  }

  public void updatedAsync(T old, T current) {
  }

  public void removedSyncBeforeFlush(T removed) {
  }

  public void removedSync(T removed) {
  }

  public void removedSyncAfterConstraints(T removed) {
  }

  public void removedAsync(T removed) {
  }
}
