/*
 * Static helpers over user groups and role assignments kept as entities and read through
 * association names. The public check decides whether a set of groups may be used when changing
 * permitted groups is restricted; the private helpers collect a user's role assignments, test them
 * for issue or comment read permission, and find a free role name.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.security.Permission;

public class PermittedGroupUtil {

  public static boolean isPermittedGroupAllowed(Iterable<Entity> groups) {
    Iterator<Entity> itr = Sequence.fromIterable(groups).iterator();
    // With no groups, or when the change is allowed, the answer is true; otherwise it is true only
    // if some group has allUsersGroup set. The loop reads every group rather than stopping at the
    // first match.
    if (itr.hasNext() && !UserGroupImpl.isPermittedGroupChangeAllowed()) {
      boolean result = false;
      do {
        if ((Boolean) PrimitiveAssociationSemantics.get(itr.next(), "allUsersGroup", Boolean.class, null)) {
          result = true;
        }
      } while (itr.hasNext());
      return result;
    }
    return true;
  }

  /**
   * Joins the user's own role assignments with the distinct assignments of the user's groups and
   * of every all-users group, keeping those not removed whose projects link is empty.
   */
  private static Iterable<Entity> getAllProjectRoles(Entity user) {
    return Sequence.fromIterable(QueryOperations.concat(AssociationSemantics.getToMany(user, "userRoles"), QueryOperations.selectManyDistinct(QueryOperations.concat(AssociationSemantics.getToMany(user, "groups"), QueryOperations.query(null, "UserGroup", new PropertyEqual("allUsersGroup", Boolean.TRUE))), "groupRoles"))).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return !(EntityOperations.isRemoved(it)) && Sequence.fromIterable(AssociationSemantics.getToMany(it, "projects")).isEmpty();
      }
    });
  }

  /**
   * True if any assignment's role lists the issue read permission, in the form
   * RoleImpl.toDeprecated gives.
   */
  private static boolean hasReadIssuePermission(Iterable<Entity> roles) {
    return !(QueryOperations.isEmpty(Sequence.fromIterable(roles).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(it, "role"), "permissions"), RoleImpl.toDeprecated(Permission.READ_ISSUE));
      }
    })));
  }

  private static boolean hasReadCommentPermission(Iterable<Entity> roles) {
    return !(QueryOperations.isEmpty(Sequence.fromIterable(roles).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return QueryOperations.contains(AssociationSemantics.getToMany(AssociationSemantics.getToOne(it, "role"), "permissions"), RoleImpl.toDeprecated(Permission.READ_COMMENT));
      }
    })));
  }

  private static String generateUniqueRoleName(String baseName) {
    String currentName = baseName;
    int suffix = 0;
    while (!(QueryOperations.isEmpty(QueryOperations.query(null, "Role", new PropertyEqual("name", currentName))))) {
      // Tries baseName, then baseName_0, baseName_1 and so on until no Role has that name; with
      // "Dev" and "Dev_0" taken it returns "Dev_1".
      currentName = baseName + "_" + suffix++;
    }
    return currentName;
  }
}
