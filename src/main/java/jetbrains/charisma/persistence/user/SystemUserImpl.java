package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Base of the users that stand for the system rather than a person (DeletedUser, UndefinedUser,
 * LocalizationControllerUser): one entity of each type, named by its type, with an inaccessible profile,
 * no password and no registration.
 */
public abstract class SystemUserImpl extends UserImpl {

  @Override
  protected Entity _constructor(String _entityType_) {
    return _constructor(_entityType_, _entityType_);
  }

  @Override
  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(true, _entityType_);
    PrimitiveAssociationSemantics.set(entity, "login", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "fullName", name, String.class);
    return entity;
  }

  @Override
  public boolean isSystem(Entity entity) {
    return true;
  }

  /**
   * The entity of the system user type, created on first use (bean factory of "deletedUser").
   */
  public static Entity getInstance(final String entityType) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity result = QueryOperations.getFirst(QueryOperations.queryGetAll(entityType));
        return result != null ? result : ((SystemUserImpl) DnqUtils.getPersistentClassInstance(null, entityType))._constructor(entityType);
      }
    });
  }

  /**
   * Runs the block on the server's own behalf (the role changes of InternalPermissionManager, which read neither the
   * current user nor its rights), in the current transaction or, without one, in a transaction of its own.
   */
  public static <E extends Exception> void asSystem(_FunctionTypes._void_P0_E1<E> block) throws E {
    _Txn.run(block);
  }
}
