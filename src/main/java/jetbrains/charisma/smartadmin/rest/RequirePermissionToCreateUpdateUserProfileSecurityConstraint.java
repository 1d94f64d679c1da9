/*
 * Picks the permission needed to create or edit a user profile and hands the check to the generic
 * permission constraint with no project. A null user means creation and needs CREATE_USER; editing
 * one's own profile needs UPDATE_PROFILE; editing anyone else's needs UPDATE_NOT_OWN_PROFILE.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class RequirePermissionToCreateUpdateUserProfileSecurityConstraint {
  public static void check(Entity user) {
    jetbrains.youtrack.core.security.Permission p = jetbrains.youtrack.core.security.Permission.CREATE_USER;
    if (!EntityOperations.equals(user, null)) {
      if (EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), user)) {
        p = jetbrains.youtrack.core.security.Permission.UPDATE_PROFILE;
      } else {
        p = jetbrains.youtrack.core.security.Permission.UPDATE_NOT_OWN_PROFILE;
      }
    }
    // A null short name leads to a check with no project scope in the generic constraint.
    RequirePermissionSecurityConstraint.check(p, null);
  }
}
