// Stand-in for the maker's entity store: the low-level store under the transient sessions.
package jetbrains.exodus.entitystore;

public interface PersistentEntityStore {
  void executeInTransaction(StoreTransactionalExecutable executable);

  Entity getEntity(EntityId id);

  PersistentEntityStoreConfig getConfig();

  StoreTransaction getCurrentTransaction();

  String getLocation();

  long getUsableSpace();
}
