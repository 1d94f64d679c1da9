// Stand-in for the webr page framework: reads the browser, its version and the operating system from the
// User-Agent header of the current request.
package jetbrains.mps.webr.runtime.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import webr.framework.controller.BaseApplication;

public class UserAgentUtil {
  private static final Pattern OPERA = Pattern.compile("(?:OPR|Opera)[/ ](\\d+(?:\\.\\d+)?)");
  private static final Pattern CHROME = Pattern.compile("Chrome/(\\d+(?:\\.\\d+)?)");
  private static final Pattern FIREFOX = Pattern.compile("Firefox/(\\d+(?:\\.\\d+)?)");
  private static final Pattern IE = Pattern.compile("(?:MSIE |Trident/.*rv:)(\\d+(?:\\.\\d+)?)");
  private static final Pattern SAFARI = Pattern.compile("Version/(\\d+(?:\\.\\d+)?).*Safari/");

  private UserAgentUtil() {
  }

  private static String getUserAgent() {
    HttpServletRequest request = BaseApplication.getRequest();
    String userAgent = request == null ? null : request.getHeader("User-Agent");
    return userAgent == null ? "" : userAgent;
  }

  public static UserBrowser getUserBrowser() {
    String userAgent = getUserAgent();
    if (OPERA.matcher(userAgent).find()) {
      return UserBrowser.OPERA;
    }
    if (CHROME.matcher(userAgent).find()) {
      return UserBrowser.CHROME;
    }
    if (FIREFOX.matcher(userAgent).find()) {
      return UserBrowser.FIREFOX;
    }
    if (IE.matcher(userAgent).find()) {
      return UserBrowser.INTERNET_EXPLORER;
    }
    if (SAFARI.matcher(userAgent).find()) {
      return UserBrowser.SAFARI;
    }
    return UserBrowser.UNKNOWN;
  }

  public static String getKnownBrowserVersion() {
    String userAgent = getUserAgent();
    for (Pattern pattern : new Pattern[]{OPERA, CHROME, FIREFOX, IE, SAFARI}) {
      Matcher matcher = pattern.matcher(userAgent);
      if (matcher.find()) {
        return matcher.group(1);
      }
    }
    return "0";
  }

  public static UserOS getUserOS() {
    String userAgent = getUserAgent();
    if (userAgent.contains("Windows")) {
      return UserOS.WINDOWS;
    }
    if (userAgent.contains("Mac OS") || userAgent.contains("Macintosh")) {
      return UserOS.MAC;
    }
    if (userAgent.contains("Linux") || userAgent.contains("X11")) {
      return UserOS.LINUX;
    }
    return UserOS.UNKNOWN;
  }

  public static boolean isMobileBrowser() {
    String userAgent = getUserAgent();
    return userAgent.contains("Mobile") || userAgent.contains("Android") || userAgent.contains("iPhone") || userAgent.contains("iPad");
  }
}
