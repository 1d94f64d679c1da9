/*
 * Keeps the logged-in user valid when a user is merged into another or deleted. Both callbacks
 * share one check: if the current user equals the user that goes away, the replacement is logged
 * in through the security navigator. Both beans are fetched from the service locator on each call.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LoggedInUserMergeHandler implements UserMergeHandler {

  @Override
  public void userMerged(Entity from, Entity into) {
    replaceCurrentUser(from, into);
  }

  @Override
  public void userDeleted(Entity deleted, Entity successor) {
    replaceCurrentUser(deleted, successor);
  }

  private void replaceCurrentUser(Entity from, Entity into) {
    if (EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), from)) {
      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(into, false);
    }
  }

  @Override
  public Integer priority() {
    return 100;
  }
}
