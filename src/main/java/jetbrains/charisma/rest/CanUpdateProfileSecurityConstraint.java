/*
 * Guards profile updates: check throws ForbiddenException when the target user is null or the
 * userProfileService bean denies UPDATE access to that profile, and returns normally otherwise.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.security.Operation;

public class CanUpdateProfileSecurityConstraint {
  public static void check(Entity targetUser) {
    // The null test is evaluated first, so the profile service is never asked about a missing
    // user.
    if (EntityOperations.equals(targetUser, null) || !((UserProfileService) ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.UPDATE, targetUser)) {
      throw new ForbiddenException("User not found or you have no permission to read user.");
    }
  }
}
