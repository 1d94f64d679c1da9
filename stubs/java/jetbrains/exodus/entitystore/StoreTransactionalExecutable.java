// Stand-in for the maker's entity store: work done inside a low-level transaction.
package jetbrains.exodus.entitystore;

public interface StoreTransactionalExecutable {
  void execute(StoreTransaction txn);
}
