// Stand-in for the maker's model metadata: what is known of an entity type.
package jetbrains.exodus.query.metadata;

public interface EntityMetaData {
  String getType();

  AssociationEndMetaData getAssociationEndMetaData(String name);
}
