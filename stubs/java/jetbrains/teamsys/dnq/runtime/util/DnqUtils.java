// Stand-in for the maker's transient store: the registry of persistent classes, access to the thread's session,
// entity type tests and find-or-create. Reaches the bean "transientEntityStore" through the ServiceLocator.
package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.util.Set;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class DnqUtils {
  private static final String ENUM_CONST_NAME = "__ENUM_CONST_NAME__";

  private DnqUtils() {
  }

  private static TransientEntityStoreImpl store() {
    return TransientEntityStoreImpl.get();
  }

  public static void setPersistentClassInstance(String entityType, BasePersistentClassImpl persistentClass) {
    store().getModelMetaData().setPersistentClass(entityType, persistentClass);
  }

  /**
   * The persistent class of the entity's own type (a subtype's class for a subtype entity); for a null entity,
   * or a type without one, the class registered for entityType.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getPersistentClassInstance(Entity entity, String entityType) {
    BasePersistentClassImpl result = entity == null ? null : store().getModelMetaData().getPersistentClass(entity.getType());
    if (result == null) {
      result = store().getModelMetaData().getPersistentClass(entityType);
    }
    if (result == null) {
      throw new IllegalStateException("No persistent class registered for entity type " + entityType);
    }
    return (T) result;
  }

  /**
   * Makes sure each constant of the enum has its entity, and updates it.
   */
  public static void setPersistentEnumContainer(String entityType, EnumConst.Container container) {
    container.initStaticVariables();
    TransientSessionImpl session = store().beginSession(false);
    try {
      for (EnumConst constant : container.getAll()) {
        Entity entity = QueryOperations.getFirst(QueryOperations.query(null, entityType, new PropertyEqual(ENUM_CONST_NAME, constant.getName())));
        if (entity == null) {
          entity = session.createEntity(entityType);
          PrimitiveAssociationSemantics.set(entity, ENUM_CONST_NAME, constant.getName());
        }
        constant.update(entity);
      }
      session.commit();
    } finally {
      session.abort();
    }
  }

  public static TransientStoreSession getCurrentTransientSession() {
    return store().getThreadSession();
  }

  /**
   * The thread's session, or a new one bound to the thread.
   */
  public static TransientStoreSession beginTransientSession() {
    TransientSessionImpl session = store().getThreadSession();
    return session != null ? session : store().beginSession(false);
  }

  public static StoreTransaction getCurrentPersistentSession() {
    return store().getThreadSession();
  }

  public static boolean _instanceOf(Entity entity, String entityType) {
    return entity != null && entity.getType() != null && store().getModelMetaData().isSubType(entity.getType(), entityType);
  }

  public static Entity cast(Entity entity, String entityType) {
    return entity;
  }

  public static Entity as(Entity entity, String entityType) {
    return _instanceOf(entity, entityType) ? entity : null;
  }

  public static EntityId toPersistentId(Entity entity) {
    return entity.getId();
  }

  public static Entity fromPersistentId(EntityId id) {
    TransientSessionImpl session = store().getThreadSession();
    if (session != null) {
      return session.getEntity(id);
    }
    if (store().getPersistentStore().getData(id) == null) {
      throw new EntityRemovedInDatabaseException("Entity " + id + " does not exist");
    }
    return new TransientEntityImpl(store(), id);
  }

  public static QueryingEntityCreator getEntityCreator(String entityType, Set<String> queriedParams) {
    return new QueryingEntityCreator(entityType);
  }

  /**
   * Find-or-create: create() returns the first entity of query(), or a new entity of the type given to created().
   * Subclasses narrow query() and fill the new entity in created().
   */
  public static class QueryingEntityCreator {
    private final String entityType;

    public QueryingEntityCreator(String entityType) {
      this.entityType = entityType;
    }

    public Iterable<Entity> query() {
      return QueryOperations.queryGetAll(entityType);
    }

    public void created(Entity entity) {
      // nothing to fill unless a subclass does
    }

    public Entity create(TransientEntityStore store) {
      Entity result = QueryOperations.getFirst(query());
      if (result == null) {
        result = ((TransientEntityStoreImpl) store).requireSession().createEntity(entityType);
        created(result);
      }
      return result;
    }
  }
}
