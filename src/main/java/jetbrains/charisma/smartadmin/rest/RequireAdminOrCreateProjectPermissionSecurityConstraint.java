/*
 * Guards a REST call by asking the current user's persistent User instance for two permissions,
 * application-admin update and project creation. It throws a forbidden error when neither is
 * granted.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequireAdminOrCreateProjectPermissionSecurityConstraint {
  public static void check() {
    // The current user comes from the currentUser bean. It is used both to resolve the User class
    // instance and as the subject of the permission check.
    boolean isAdmin = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(jetbrains.youtrack.core.security.Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    boolean canCreateProject = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(jetbrains.youtrack.core.security.Permission.CREATE_PROJECT, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    // Either permission alone is enough, and both are evaluated before this test.
    if (!(isAdmin || canCreateProject)) {
      throw new ForbiddenException("You do not have permissions to access this resource.");
    }
  }
}
