/*
 * Enforces one permission for the logged-in user, optionally scoped to a project found by its
 * short name. The login check runs first, then the project lookup decides which of three
 * permission checks applies. A failure throws a forbidden error that names the permission and the
 * current login.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public class RequirePermissionSecurityConstraint {
  public static void check(jetbrains.youtrack.core.security.Permission permission, String shortName) {
    IsLoggedInSecurityConstraint.check();
    boolean result;
    // When the lookup finds no project, the requested permission is checked without a project
    // scope.
    Entity project = ProjectImpl.findProject(shortName);
    if (EntityOperations.equals(project, null)) {
      result = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(permission, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    } else {
      // For an archived project, the requested permission is not consulted. Only application-admin
      // update access counts, so ordinary project-level grants do not open archived projects.
      if ((Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null)) {
        result = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(jetbrains.youtrack.core.security.Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      } else {
        // Otherwise the permission is checked against this specific project entity.
        result = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(permission, project, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      }
    }
    if (!result) {
      // The message uses the permission's humanized name and the current login, with '<no user>'
      // passed as the default when no login value is present.
      throw new ForbiddenException("You do not have permissions to " + permission.getLowercasedHumanizedName() + ". " + "You are logged in as " + (String) PrimitiveAssociationSemantics.get(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "login", String.class, "<no user>"));
    }
  }
}
