/*
 * Guards read access to an issue folder: check resolves the entity's IssueFolderImpl and asks
 * isAccessible for Operation.READ on behalf of the user from the currentUser bean. It throws
 * ForbiddenException when access is refused.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

public class IsFolderReadableSecurityConstraint {

  /**
   * No instance state is needed, because check is static.
   */
  public IsFolderReadableSecurityConstraint() {
  }

  public static void check(Entity entity) {
    if (!(((IssueFolderImpl)DnqUtils.getPersistentClassInstance(entity, "IssueFolder")).isAccessible(Operation.READ, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), entity))) {
      throw new ForbiddenException("You don't have access to this folder");
    }
  }
}
