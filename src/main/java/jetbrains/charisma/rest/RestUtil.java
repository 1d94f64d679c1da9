package jetbrains.charisma.rest;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.security.Security;

public class RestUtil {

  /**
   * An admin call that changed users, groups, roles or projects answers only when the permissions are up to date.
   */
  public static void waitForPermissionCacheRecalculation() {
    ((Security) ServiceLocator.getBean("security")).waitForPermissionCacheRecalculation();
  }
}
