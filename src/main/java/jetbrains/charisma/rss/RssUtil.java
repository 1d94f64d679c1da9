/*
 * Static checks that decide who may read an RSS feed. They look at whether a current user is
 * present and not banned, and whether the guest account is banned.
 */
package jetbrains.charisma.rss;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RssUtil {

  private RssUtil() {
  }

  public static boolean isFeedAccessible() {
    // Reads as (current user present and not banned) or (guest not banned); an unbanned guest
    // makes the feed accessible even when there is no current user.
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent() && !((UserImpl) DnqUtils.getPersistentClassInstance((((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), "User")).isBanned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) || !((UserImpl) DnqUtils.getPersistentClassInstance((((UserService) ServiceLocator.getBean("userService")).getGuest()), "User")).isBanned(((UserService) ServiceLocator.getBean("userService")).getGuest());
  }

  public static boolean feedRequiresAuthentication() {
    // Basic authentication is asked for only when no user is present and the guest is banned.
    return !((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent() && ((UserImpl) DnqUtils.getPersistentClassInstance((((UserService) ServiceLocator.getBean("userService")).getGuest()), "User")).isBanned(((UserService) ServiceLocator.getBean("userService")).getGuest());
  }

  public static boolean loginGuestIfNullIsLogged() {
    // A present, unbanned user passes as is. Otherwise, including when the present user is banned,
    // the guest is logged in if it is not banned. False means neither case applies.
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent() && !((UserImpl) DnqUtils.getPersistentClassInstance((((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), "User")).isBanned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      return true;
    } else {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance((((UserService) ServiceLocator.getBean("userService")).getGuest()), "User")).isBanned(((UserService) ServiceLocator.getBean("userService")).getGuest())) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(((UserService) ServiceLocator.getBean("userService")).getGuest(), false);
        return true;
      }
    }
    return false;
  }

}
