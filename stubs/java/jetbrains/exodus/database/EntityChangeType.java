// Stand-in for the maker's transient store: the kind of change of an entity in a transaction.
package jetbrains.exodus.database;

public enum EntityChangeType {
  ADD,
  UPDATE,
  REMOVE
}
