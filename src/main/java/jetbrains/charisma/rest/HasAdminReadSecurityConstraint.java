/*
 * Guards admin-level reads: check looks up the current user from the currentUser bean, resolves
 * its UserImpl and asks for Permission.ADMIN_READ_APP. It returns normally on success and
 * otherwise throws ForbiddenException, so callers invoke it before doing the protected work.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Permission;

public class HasAdminReadSecurityConstraint {

  public static void check() {
    if (!(((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()))) {
      throw new ForbiddenException("You must have permission for low-level read.");
    }
  }
}
