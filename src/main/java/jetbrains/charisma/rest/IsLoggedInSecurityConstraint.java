package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.webr.rpc.rest.provider.exception.UnauthorizedException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * This security constraint specifies that current user must be logged in, otherwise throws UnauthorizedException.
 *
 */
public class IsLoggedInSecurityConstraint {

  public static void check() {
    if (!(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).isPresent())) {
      throw new UnauthorizedException("You are not logged in.");
    }
  }
}
