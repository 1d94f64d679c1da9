// Stand-in for the maker's model metadata. The schema is not declared up front; it is made of
// - the persistent classes (DnqUtils.setPersistentClassInstance): entity type X is a subtype of Y when the class
//   registered for X extends (directly or not) the class registered for Y (SuperUserImpl extends UserImpl);
// - what the store learns from writes: the property names of each type, the target type of each link, and the
//   opposite of each two-sided link (Undirected/AggregationAssociationSemantics and addAssociation).
package jetbrains.exodus.query.metadata;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModelMetaDataImpl implements ModelMetaData {
  private final Map<String, BasePersistentClassImpl> persistentClasses = new ConcurrentHashMap<String, BasePersistentClassImpl>();
  private final Map<String, String> superTypes = new ConcurrentHashMap<String, String>();
  private final Map<String, Set<String>> properties = new ConcurrentHashMap<String, Set<String>>();
  private final Map<String, String> linkTargets = new ConcurrentHashMap<String, String>();
  private final Map<String, String> opposites = new ConcurrentHashMap<String, String>();
  private final Set<String> childrenLinks = ConcurrentHashMap.newKeySet();

  private static String key(String entityType, String name) {
    return entityType + '#' + name;
  }

  public void setPersistentClass(String entityType, BasePersistentClassImpl persistentClass) {
    persistentClasses.put(entityType, persistentClass);
    superTypes.clear();
  }

  public BasePersistentClassImpl getPersistentClass(String entityType) {
    return persistentClasses.get(entityType);
  }

  public String getSuperType(String entityType) {
    String result = superTypes.get(entityType);
    if (result == null) {
      result = "";
      BasePersistentClassImpl persistentClass = persistentClasses.get(entityType);
      if (persistentClass != null) {
        for (Class<?> c = persistentClass.getClass().getSuperclass(); result.isEmpty() && c != BasePersistentClassImpl.class && c != null; c = c.getSuperclass()) {
          for (Map.Entry<String, BasePersistentClassImpl> entry : persistentClasses.entrySet()) {
            if (entry.getValue().getClass() == c) {
              result = entry.getKey();
              break;
            }
          }
        }
      }
      superTypes.put(entityType, result);
    }
    return result.isEmpty() ? null : result;
  }

  public boolean isSubType(String entityType, String superType) {
    for (String type = entityType; type != null; type = getSuperType(type)) {
      if (type.equals(superType)) {
        return true;
      }
    }
    return false;
  }

  public void addProperty(String entityType, String propertyName) {
    Set<String> names = properties.get(entityType);
    if (names == null) {
      names = properties.computeIfAbsent(entityType, t -> ConcurrentHashMap.newKeySet());
    }
    names.add(propertyName);
  }

  /**
   * The property names written on the type and its supertypes.
   */
  public Set<String> getProperties(String entityType) {
    Set<String> result = new LinkedHashSet<String>();
    for (String type = entityType; type != null; type = getSuperType(type)) {
      Set<String> names = properties.get(type);
      if (names != null) {
        result.addAll(names);
      }
    }
    return result;
  }

  public void addLink(String entityType, String linkName, String targetType) {
    linkTargets.put(key(entityType, linkName), targetType);
  }

  /**
   * Records a two-sided link; children: linkName holds the children of an aggregation, removed with the parent.
   */
  public void addOpposite(String entityType, String linkName, String targetType, String oppositeName, boolean children) {
    opposites.put(key(entityType, linkName), oppositeName);
    opposites.put(key(targetType, oppositeName), linkName);
    if (children) {
      childrenLinks.add(key(entityType, linkName));
    }
  }

  public String getOpposite(String entityType, String linkName) {
    return opposites.get(key(entityType, linkName));
  }

  public boolean isChildrenLink(String entityType, String linkName) {
    return childrenLinks.contains(key(entityType, linkName));
  }

  public boolean hasAssociation(String sourceType, String targetType, String linkName) {
    return targetType.equals(linkTargets.get(key(sourceType, linkName))) && opposites.containsKey(key(sourceType, linkName));
  }

  /**
   * Cardinalities and the cascade-delete and clear-on-delete flags are ignored here, whereas Xodus
   * records them in the association end metadata.
   */
  public void addAssociation(String sourceEntityName, String targetEntityName, AssociationType type,
                             String sourceName, AssociationEndCardinality sourceCardinality,
                             boolean sourceCascadeDelete, boolean sourceClearOnDelete, boolean sourceTargetCascadeDelete, boolean sourceTargetClearOnDelete,
                             String targetName, AssociationEndCardinality targetCardinality,
                             boolean targetCascadeDelete, boolean targetClearOnDelete, boolean targetTargetCascadeDelete, boolean targetTargetClearOnDelete) {
    addLink(sourceEntityName, sourceName, targetEntityName);
    if (type == AssociationType.Directed) {
      return;
    }
    addLink(targetEntityName, targetName, sourceEntityName);
    addOpposite(sourceEntityName, sourceName, targetEntityName, targetName, false);
  }

  public void removeAssociation(String entityName, String associationName) {
    String opposite = opposites.remove(key(entityName, associationName));
    String targetType = linkTargets.remove(key(entityName, associationName));
    if (opposite != null && targetType != null) {
      opposites.remove(key(targetType, opposite));
      linkTargets.remove(key(targetType, opposite));
    }
  }

  /**
   * Xodus gives null for a type that has no entity metadata. Here any type name, known or not,
   * gets metadata.
   */
  public EntityMetaData getEntityMetaData(final String entityType) {
    return new EntityMetaData() {
      public String getType() {
        return entityType;
      }

      public AssociationEndMetaData getAssociationEndMetaData(String name) {
        for (String type = entityType; type != null; type = getSuperType(type)) {
          final String targetType = linkTargets.get(key(type, name));
          if (targetType != null) {
            return () -> getEntityMetaData(targetType);
          }
        }
        return null;
      }
    };
  }
}
