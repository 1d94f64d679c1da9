/*
 * Checks that the current user, taken from the currentUser bean, holds a given permission, either
 * globally or within one project entity. When the user does not, it throws ForbiddenException with
 * a readable message naming the permission.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Permission;

public class HasPermissionSecurityConstraint {

  /**
   * 
   * @param globalOrProject global permission is checked if null
   */
  public static void check(Permission permission, Entity globalOrProject) {
    // Null selects the global hasPermission call; any other entity is passed along as the project
    // scope.
    if (EntityOperations.equals(globalOrProject, null)) {
      if (!(((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(permission, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()))) {
        String message = String.format("You have no permission to %s.", permission.getLowercasedHumanizedName());
        throw new ForbiddenException(message);
      }
    } else {
      if (!(((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(permission, globalOrProject, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()))) {
        // Example: for a project whose shortName is ABC and a permission whose lowercased
        // humanized name is update issue, the message reads In project ABC you have no permission
        // to update issue.
        String message = String.format("In project %s you have no permission to %s.", PrimitiveAssociationSemantics.get(globalOrProject, "shortName", String.class, null), permission.getLowercasedHumanizedName());
        throw new ForbiddenException(message);
      }
    }
  }
}
