package jetbrains.charisma.smartui.parser.search;

/**
 * Pieces of query text.
 */
public class LiteralUtils {
  private LiteralUtils() {
  }

  public static String getInParentheses(String query) {
    return "(" + query + ")";
  }

  public static String getAnd() {
    return "and";
  }

  /**
   * A value as a query writes it: in braces when it is not one plain word.
   */
  public static String quote(String value) {
    return needsBraces(value) ? "{" + value + "}" : value;
  }

  public static boolean needsBraces(String value) {
    if (value.isEmpty()) {
      return true;
    }
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isWhitespace(c) || ":,(){}\"#".indexOf(c) >= 0) {
        return true;
      }
    }
    return false;
  }
}
