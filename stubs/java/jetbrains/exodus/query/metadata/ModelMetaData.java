// Stand-in for the maker's model metadata: the entity types and their associations.
package jetbrains.exodus.query.metadata;

public interface ModelMetaData {
  EntityMetaData getEntityMetaData(String entityType);

  void addAssociation(String sourceEntityName, String targetEntityName, AssociationType type,
                      String sourceName, AssociationEndCardinality sourceCardinality,
                      boolean sourceCascadeDelete, boolean sourceClearOnDelete, boolean sourceTargetCascadeDelete, boolean sourceTargetClearOnDelete,
                      String targetName, AssociationEndCardinality targetCardinality,
                      boolean targetCascadeDelete, boolean targetClearOnDelete, boolean targetTargetCascadeDelete, boolean targetTargetClearOnDelete);

  void removeAssociation(String entityName, String associationName);
}
