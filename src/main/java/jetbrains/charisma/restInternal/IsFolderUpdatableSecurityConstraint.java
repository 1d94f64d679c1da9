/*
 * Throws ForbiddenException unless the current user has UPDATE access to the folder. It uses the
 * same IssueFolder accessibility check that FolderResource applies before reordering.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

public class IsFolderUpdatableSecurityConstraint {
  public static void check(Entity folder) {
    // A null folder returns without any check, so callers must handle a missing folder themselves.
    if (EntityOperations.equals(folder, null)) {
      return;
    }
    if (!(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder))) {
      String message = "You have no permissions to reorder the issues";
      throw new ForbiddenException(message);
    }
  }
}
