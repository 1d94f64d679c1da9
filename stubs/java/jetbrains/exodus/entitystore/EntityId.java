// Stand-in for the maker's entity store: the identity of an entity, a type number and a number within the type.
package jetbrains.exodus.entitystore;

public interface EntityId extends Comparable<EntityId> {
  int getTypeId();

  long getLocalId();
}
