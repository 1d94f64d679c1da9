/*
 * Gives access to the current request's user and that user's general profile. Each call fetches
 * the principal manager, profile service or user service from the service locator again, so
 * nothing is cached between calls.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.GeneralUserProfile;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CurrentUserProvider {

  public Entity get() {
    // Casts the principal to the "User" type; isPresent treats a null result as no logged-in user.
    return DnqUtils.cast(((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal(), "User");
  }

  public GeneralUserProfile getGeneralProfile() {
    return getGeneralProfile(get());
  }

  public GeneralUserProfile getGeneralProfile(final Entity user) {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(user);
  }

  public boolean isPresent() {
    return !(EntityOperations.equals(get(), null));
  }

  public boolean isGuest() {
    // The guest check is delegated to the user service with the current user, which may be null
    // when no one is logged in.
    return ((UserService) ServiceLocator.getBean("userService")).isGuest(this.get());
  }

}
