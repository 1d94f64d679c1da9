package jetbrains.charisma.errors;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.controller.BaseApplication;

public class SecurityUtil {
  /**
   * The session field that keeps the page to go back to after logging in.
   */
  public static final String FORWARDED_URL = "forwardedUrl";

  private SecurityUtil() {
  }

  /**
   * Remembers the page asked for (a GET request) to go back to it after logging in.
   */
  public static void saveForwardedUrl() {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request != null && "GET".equalsIgnoreCase(request.getMethod())) {
      String url = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
      BaseApplication.setSessionField(FORWARDED_URL, url, false);
    }
  }

  /**
   * Refuses an action of the user with the message.
   */
  public static void throwAccessSecurityException(String message, Entity user) {
    throw new SecurityException(message);
  }
}
