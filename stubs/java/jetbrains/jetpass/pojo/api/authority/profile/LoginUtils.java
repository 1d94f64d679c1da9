// Stand-in for the Hub (sign-in service) client API: rules of user logins (not empty, no blanks, none of / \ " ' < > & : ? # %).
package jetbrains.jetpass.pojo.api.authority.profile;

import java.util.UUID;
import java.util.regex.Pattern;

public class LoginUtils {
  private static final Pattern INVALID = Pattern.compile("[\\s/\\\\\"'<>&:?#%]");

  private LoginUtils() {
  }

  public static boolean isValidLogin(String login) {
    return login != null && !login.isEmpty() && !INVALID.matcher(login).find();
  }

  /**
   * The login with each invalid character replaced by '_' (null for null).
   */
  public static String fix(String login) {
    return login == null ? null : INVALID.matcher(login.trim()).replaceAll("_");
  }

  /**
   * A new login made from the given one, not used before.
   */
  public static String generate(String login) {
    return fix(login) + "_" + UUID.randomUUID().toString().substring(0, 8);
  }

  /**
   * The login with the number n in place of a number it ends with.
   */
  public static String increment(String login, int n) {
    return login.replaceFirst("\\d+$", "") + n;
  }
}
