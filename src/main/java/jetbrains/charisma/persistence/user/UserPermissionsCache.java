/*
 * Answers per-user permission questions. It uses computed permission data when available and falls
 * back to database or in-memory computation when it is not. Lookups first try the per-user entry
 * supplied by the base cache. getPermissionToProject then also tries a shared entry keyed by the
 * user's combination of roles and groups. recalculate replaces all cached data at once, inside a
 * new transaction.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserPermissionsCache extends BaseUserPermissionsCache {
  protected static Log log = LogFactory.getLog(UserPermissionsCache.class);

  /**
   * Package-private, so instances are created only from within this package.
   */
  UserPermissionsCache() {
  }

  public Map<Permission, List<Entity>> getPermissionToProject(Entity user) {
    PermissionData permissionData = getPermissionData(user);
    if (permissionData == null) {
      // The handle is built from the user's role assignments and group memberships. Users with the
      // same roles and groups can therefore share one PermissionData entry.
      String handle = PermissionData.createHandle(AssociationSemantics.getToMany(user, "userRoles"), AssociationSemantics.getToMany(user, "groups"));
      // getData() is null before the first recalculation, and in that case the shared lookup is
      // skipped.
      permissionData = (getData() == null ? null : (PermissionData) getData().permissions.get(handle));
      if (permissionData == null) {
        if (log.isWarnEnabled()) {
          log.warn("No permissions data for user: " + user);
        }
        // The in-memory fallback is computed through the security bean with withImporting set to
        // false.
        return ((Security) ServiceLocator.getBean("security")).getPermissionToProjectInMemory(user, false);
      }
    }
    return permissionData.getPermissionToProject();
  }

  @Override
  @Nullable
  public UserPermissionsCacheData getData() {
    // Casts the base-class field; the value stays null until recalculate has run.
    return (UserPermissionsCacheData) data;
  }

  @Override
  protected PermissionData getPermissionData(Entity user) {
    return (PermissionData) super.getPermissionData(user);
  }

  public boolean hasPermission(Entity user, Permission permission) {
    PermissionData permissionData = getPermissionData(user);
    if (permissionData == null) {
      return hasPermissionInDatabase(user, permission);
    }
    // A permission counts as held when it appears as a key in the map. Whether its project list is
    // empty is not checked.
    return permissionData.getPermissionToProject().containsKey(permission);
  }

  public Iterable<Entity> getRoles(Entity user) {
    PermissionData permissionData = getPermissionData(user);
    // Without cached data, the user's in-memory role assignments are read and reduced to their
    // distinct "role" targets.
    return (permissionData == null ? QueryOperations.selectDistinct(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserRolesInMemory(user), "role") : permissionData.getRoles());
  }

  public Iterable<Entity> getUserRoles(Entity user) {
    PermissionData permissionData = getPermissionData(user);
    return (permissionData == null ? ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserRolesInMemory(user) : permissionData.getUserRoles());
  }

  @Override
  protected void recalculate() {
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The new data is built inside its own transaction and published by a single assignment.
        // Readers see either the old data or the new data, never a partially built state.
        UserPermissionsCache.this.data = new UserPermissionsCacheData();
      }
    });
  }

  @Override
  @NotNull
  protected Collection<Entity> getProjectsForPermission(Entity u, String permissionName) {
    // permissionName must exactly match a Permission constant name; otherwise Enum.valueOf throws
    // IllegalArgumentException. Archived projects are excluded.
    Collection<Entity> projects = ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(u, (Permission) Enum.valueOf(Permission.class, permissionName), false);
    // A null result becomes an empty list, so the @NotNull contract holds.
    return (projects == null ? Collections.<Entity>emptyList() : projects);
  }

  /**
   * Walks Role, then UserRole, using the deprecated form of the permission. A role assigned
   * directly to this user returns true at once. A role assigned to a group instead adds every user
   * of that group and its child groups to the result. For example, if role R carries the
   * permission and is assigned to group G, a user in G's child group H is found by the final
   * contains check.
   */
  private boolean hasPermissionInDatabase(final Entity user, Permission permission) {
    Iterable<Entity> result = QueryOperations.<Entity>empty("User");
    Iterable<Entity> withPermission = QueryOperations.query(null, "Role", new LinkEqual("permissions", RoleImpl.toDeprecated(permission)));
    for (final Entity role : Sequence.fromIterable(withPermission)) {
      Iterable<Entity> rolesToUsers = QueryOperations.query(null, "UserRole", new LinkEqual("role", role));
      for (final Entity userRole : Sequence.fromIterable(rolesToUsers)) {
        final Entity u = AssociationSemantics.getToOne(userRole, "user");
        // A UserRole with no user is taken to be a group assignment, and its userGroup is read
        // instead.
        if (!(EntityOperations.equals(u, null))) {
          if (EntityOperations.equals(u, user)) {
            return true;
          }
        } else {
          result = QueryOperations.union(result, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(userRole, "userGroup"), "UserGroup")).getUsersIncludingChildrenGroups(AssociationSemantics.getToOne(userRole, "userGroup")));
        }
      }
    }
    return QueryOperations.contains(result, user);
  }
}
