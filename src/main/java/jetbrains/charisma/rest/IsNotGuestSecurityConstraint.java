package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.webr.rpc.rest.provider.exception.UnauthorizedException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * This security constraint specifies that current user must be not a guest.
 * Also it means that current user must be logged in.
 *
 */
public class IsNotGuestSecurityConstraint {

  public static void check() {
    if (!(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).isPresent()) || ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).isGuest()) {
      throw new UnauthorizedException("You have no access to this resource. Try to log in.");
    }
  }
}
