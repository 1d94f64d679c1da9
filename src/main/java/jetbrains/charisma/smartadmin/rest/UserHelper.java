/*
 * Answers admin user queries from the entity store. getFilteredUsers starts from a group's
 * members, or from all users when no group is given. It then keeps only users who hold a given
 * role, optionally limited to one project. Each user's roles come from getUserRolesLegacy, which
 * merges roles assigned directly to the user with roles inherited through the user's groups.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class UserHelper {
  public static Iterable<Entity> getFilteredUsers(final Entity group, final Entity role, final Entity project, final Permission permission) {
    // When both a role and a permission are given and the role lacks that permission, no user can
    // qualify. An empty User query is therefore returned before any user is read.
    if (!(EntityOperations.equals(role, null)) && permission != null) {
      if (!(((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).hasPermission(permission, role))) {
        return QueryOperations.<Entity>empty("User");
      }
    }
    Iterable<Entity> users = null;
    // A null group widens the search to every user; a null role skips role filtering entirely.
    if (!(EntityOperations.equals(group, null))) {
      users = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group);
    } else {
      users = UserImpl.all();
    }
    if (!(EntityOperations.equals(role, null))) {
      if (!(EntityOperations.equals(project, null))) {
        // A user passes only if at least one of their direct or group-inherited UserRole entries
        // links to this role and also lists this project among its projects.
        users = Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(QueryOperations.isEmpty(QueryOperations.query(UserHelper.getUserRolesLegacy(it), "UserRole", new And(new LinkEqual("role", role), new LinkEqual("projects", project)))));
          }
        });
      } else {
        // Without a project, any UserRole linking to this role is enough, whatever projects it
        // covers.
        users = Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(QueryOperations.isEmpty(QueryOperations.query(UserHelper.getUserRolesLegacy(it), "UserRole", new LinkEqual("role", role))));
          }
        });
      }
    }
    return users;
  }

  public static Iterable<Entity> getUserRolesLegacy(final Entity user) {
    // Flattens the UserRole entries of every group the user belongs to into one sequence.
    final Iterable<Entity> groupRoles = Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserGroups(user)).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUserRoles(it);
      }
    });
    // The union of direct and group roles can hold the same entry more than once, so distinct
    // drops repeats. The result is ordered by the linked Role's name.
    return QueryOperations.distinct(QueryOperations.query(QueryOperations.union(AssociationSemantics.getToMany(user, "userRoles"), groupRoles), "UserRole", new SortByLinkProperty(null, "Role", "name", "role", true)));
  }
}
