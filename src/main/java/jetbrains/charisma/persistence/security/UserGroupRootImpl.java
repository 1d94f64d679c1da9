package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

/**
 * The root of the groups: the group "All Users" (property "allUsersGroup"), which every user belongs to, and the
 * other groups.
 */
public class UserGroupRootImpl {

  private UserGroupRootImpl() {
  }

  /**
   * The group "All Users", created on first use (also the bean factory of "allUsersGroup").
   */
  public static Entity getAllUsersGroup() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("allUsersGroup", Boolean.TRUE)));
        if (EntityOperations.equals(group, null)) {
          group = UserGroupImpl.constructor(UserGroupImpl.getAllUsersGroupNameInLocale());
          PrimitiveAssociationSemantics.set(group, "allUsersGroup", Boolean.TRUE, Boolean.class);
        }
        return group;
      }
    });
  }

  public static Iterable<Entity> getAllUsersGroupSequence() {
    return QueryOperations.singleton(getAllUsersGroup());
  }

  /**
   * The groups other than "All Users".
   */
  public static Iterable<Entity> getAllGroups() {
    return QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", Boolean.TRUE)));
  }
}
