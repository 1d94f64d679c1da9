/*
 * Marks a URL as relative to the context path by changing its prefix in place, then returns the
 * same object so calls can be chained.
 */
package jetbrains.charisma.rest;

import webr.framework.url.UrlUtil;

public class UrlUtilExt {
  public static UrlUtil.Url toContextPath(UrlUtil.Url url) {
    url.setUrlPrefix(UrlUtil.UrlPrefix.CONTEXT_PATH);
    return url;
  }
}
