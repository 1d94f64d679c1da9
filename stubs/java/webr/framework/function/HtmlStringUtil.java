// Stand-in for the webr page framework: escaping of values written into generated HTML and script text.
package webr.framework.function;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;

public class HtmlStringUtil {
  public enum EscapeKind {
    ESCAPE_STRING_LITERAL
  }

  private HtmlStringUtil() {
  }

  public static String html(Object value) {
    if (value == null) {
      return "";
    }
    String text = String.valueOf(value);
    StringBuilder result = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<':
          result.append("&lt;");
          break;
        case '>':
          result.append("&gt;");
          break;
        case '&':
          result.append("&amp;");
          break;
        case '"':
          result.append("&quot;");
          break;
        case '\'':
          result.append("&#39;");
          break;
        default:
          result.append(c);
      }
    }
    return result.toString();
  }

  public static String escape(String text, EscapeKind kind) {
    switch (kind) {
      case ESCAPE_STRING_LITERAL:
        return JsStringUtil.stringLiteral(text);
      default:
        return text;
    }
  }
}
