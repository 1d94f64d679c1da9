// Stand-in for the MPS gtext runtime: HTML escaping of text, the same as the page framework's.
package jetbrains.mps.gtext.runtime;

import webr.framework.function.HtmlStringUtil;

public class BaseHtmlStringUtil {
  private BaseHtmlStringUtil() {
  }

  public static String html(Object value) {
    return HtmlStringUtil.html(value);
  }
}
