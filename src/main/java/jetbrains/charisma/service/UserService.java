package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Security;

/**
 * Bean "userService": the guest, the user of requests made without signing in.
 */
public class UserService {

  public Entity getGuest() {
    return ((Security) ServiceLocator.getBean("security")).getGuest();
  }

  /**
   * The guest, which must exist.
   */
  public Entity checkGuest() {
    Entity guest = getGuest();
    if (EntityOperations.equals(guest, null)) {
      throw new IllegalStateException("There is no guest user");
    }
    return guest;
  }

  /**
   * Whether the user is the guest; nobody (no user signed in) counts as the guest.
   */
  public boolean isGuest(Entity user) {
    return EntityOperations.equals(user, null) || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user);
  }
}
