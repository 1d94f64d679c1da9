// Stand-in for the maker's entity store: a transaction of the low-level store.
package jetbrains.exodus.entitystore;

public interface PersistentStoreTransaction extends StoreTransaction {
}
