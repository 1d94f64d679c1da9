// Stand-in for the maker's entity store: a transaction, with lookups of entities by type and property.
package jetbrains.exodus.entitystore;

public interface StoreTransaction {
  EntityIterable getAll(String entityType);

  EntityIterable find(String entityType, String propertyName, Comparable value);
}
