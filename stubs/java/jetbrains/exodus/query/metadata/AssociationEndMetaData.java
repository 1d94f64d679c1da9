// Stand-in for the maker's model metadata: one end of an association.
package jetbrains.exodus.query.metadata;

public interface AssociationEndMetaData {
  EntityMetaData getOppositeEntityMetaData();
}
