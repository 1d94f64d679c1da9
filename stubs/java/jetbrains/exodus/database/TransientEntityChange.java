// Stand-in for the maker's transient store: one changed entity of a flush, with its state before the transaction.
package jetbrains.exodus.database;

public class TransientEntityChange {
  private final EntityChangeType changeType;
  private final TransientEntity transientEntity;
  private final TransientEntity snapshotEntity;

  public TransientEntityChange(EntityChangeType changeType, TransientEntity transientEntity, TransientEntity snapshotEntity) {
    this.changeType = changeType;
    this.transientEntity = transientEntity;
    this.snapshotEntity = snapshotEntity;
  }

  public EntityChangeType getChangeType() {
    return changeType;
  }

  public TransientEntity getTransientEntity() {
    return transientEntity;
  }

  public TransientEntity getSnapshotEntity() {
    return snapshotEntity;
  }

  public String toString() {
    return changeType + " " + transientEntity;
  }
}
