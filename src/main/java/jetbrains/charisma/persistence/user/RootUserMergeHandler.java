/*
 * Hands root status on when the root user is merged into another account or deleted. If the
 * surviving account is not the guest, it becomes root. If it is the guest, root goes to the first
 * non-root, non-guest user with ADMIN_UPDATE_APP. If there is no such user, it goes to the first
 * non-root, non-guest user of any kind. Deletion goes through the same logic, with the successor
 * taking the place of the merge target.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

public class RootUserMergeHandler implements UserMergeHandler {
  @Override
  public void userMerged(Entity from, Entity into) {
    // Only a merge away from the root account does anything; merges of any other user leave root
    // status untouched.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(from, "User")).isRoot(from)) {
      // The guest is never made root, so a replacement has to be looked for among the remaining
      // users.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into)) {
        Entity admin = QueryOperations.getFirst(Sequence.fromIterable(UserImpl.all()).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            // Root and guest are excluded so that the search finds a different, real account.
            // getFirst returns null when no user matches.
            return ((Security) ServiceLocator.getBean("security")).hasPermission(it, Permission.ADMIN_UPDATE_APP) && !(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isRoot(it)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isGuest(it));
          }
        }));
        if (!(EntityOperations.equals(admin, null))) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(admin, "User")).markAsRoot(admin);
        } else {
          // Fallback when no administrator exists: any ordinary user is taken, whatever its
          // permissions.
          Entity someone = QueryOperations.getFirst(Sequence.fromIterable(UserImpl.all()).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return !(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isRoot(it)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isGuest(it));
            }
          }));
          // If every remaining user is root or guest, nobody is marked.
          if (!(EntityOperations.equals(someone, null))) {
            ((UserImpl) DnqUtils.getPersistentClassInstance(someone, "User")).markAsRoot(someone);
          }
        }
      } else {
        ((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).markAsRoot(into);
      }
    }
  }

  @Override
  public void userDeleted(Entity deleted, Entity successor) {
    // Deleting a user is handled like merging it into its successor.
    userMerged(deleted, successor);
  }

  @Override
  public Integer priority() {
    return 1000;
  }
}
