/*
 * Defines the super user type, which is granted everything: each permission, access and
 * group-membership check returns true. Both group getters return every UserGroup entity. Creation
 * stamps the registration time in milliseconds and passes the new user to the registration
 * handlers. ExternalServiceUserImpl builds on this class and so inherits the same overrides.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.user.UserRegistrationHandlers;

public class SuperUserImpl extends UserImpl {
  private static String __ENTITY_TYPE__ = "SuperUser";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, SuperUserImpl.this);
  }


  protected Entity _constructor(String _entityType_) {
    // Passes true into UserImpl's two-argument constructor before setting the registration time
    // and calling the handlers, so the handlers receive an entity whose "registered" value is
    // already set.
    Entity entity = super._constructor(true, _entityType_);

    PrimitiveAssociationSemantics.set(entity, "registered", System.currentTimeMillis());
    ((UserRegistrationHandlers) ServiceLocator.getBean("userRegistrationHandlers")).register(entity);
    return entity;
  }

  /**
   * This and each of the following check overrides return a constant, so the user's roles and
   * group memberships are never consulted.
   */
  public boolean hasPermission(Permission permission, final Entity entity) {
    return true;
  }

  public boolean hasPermission(String persistentClass, final Operation operation, final Entity entity) {
    return true;
  }

  public boolean hasPermission(String persistentClass, final Operation operation, final Entity project, final Entity entity) {
    return true;
  }

  public boolean hasPermission(Permission permission, final Entity project, final Entity entity) {
    return true;
  }

  public boolean isAccessible(final Operation operation, final Entity forUser, final Entity entity) {
    return true;
  }

  /**
   * Returns the same query as getUserGroups, every UserGroup entity, without filtering out any
   * group.
   */
  public Iterable<Entity> getUserGroupsExcludingAllUsersGroup(final Entity entity) {
    return QueryOperations.queryGetAll("UserGroup");
  }

  public boolean isInGroup(final Entity group, final Entity entity) {
    return true;
  }

  public boolean isInGroup(String groupName, final Entity entity) {
    return true;
  }

  public Iterable<Entity> getUserGroups(final Entity entity) {
    return QueryOperations.queryGetAll("UserGroup");
  }

  public static Entity constructor() {
    return ((SuperUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
