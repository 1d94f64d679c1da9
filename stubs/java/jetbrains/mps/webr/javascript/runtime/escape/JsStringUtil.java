// Stand-in for the webr javascript runtime: escapes a value for use inside a double-quoted JavaScript string literal.
package jetbrains.mps.webr.javascript.runtime.escape;

public class JsStringUtil {
  private JsStringUtil() {
  }

  public static String stringLiteral(Object value) {
    if (value == null) {
      return "";
    }
    String text = String.valueOf(value);
    StringBuilder result = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"':
          result.append("\\\"");
          break;
        case '\'':
          result.append("\\'");
          break;
        case '\\':
          result.append("\\\\");
          break;
        case '\n':
          result.append("\\n");
          break;
        case '\r':
          result.append("\\r");
          break;
        case '\t':
          result.append("\\t");
          break;
        case '<':
          // keeps "</script>" inside a literal from closing the script element
          result.append("\\x3C");
          break;
        case '\u2028':
          result.append("\\u2028");
          break;
        case '\u2029':
          result.append("\\u2029");
          break;
        default:
          result.append(c);
      }
    }
    return result.toString();
  }
}
