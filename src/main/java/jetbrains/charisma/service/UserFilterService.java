package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * How users are shown in lists of users.
 */
public class UserFilterService {

  public enum RenderStyle {
    /**
     * "me" for the current user, the visible name for the others.
     */
    ME_VISIBLE_NAME;

    public String render(Entity user) {
      if (EntityOperations.equals(user, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserFilterService.me");
      }
      return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user);
    }
  }
}
