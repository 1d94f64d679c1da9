/*
 * Provides the default avatar image URL, as a global URL or a relative one depending on the
 * current builder context.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;

import webr.framework.url.UrlUtil;

public class DefaultAvatarUrlHolder {
  /**
   * Marked volatile so that a URL recomputed on one thread is seen by request threads on other
   * threads.
   */
  private volatile String fullUrl;
  private final String url = UrlUtil.getClasspathResourceUri("smartui/img/defaultAvatar.svg", true);

  /**
   * url could be global or local
   *
   * @return url
   */
  public String getUrl() {
    BuilderThreadContext builderContext = BuilderThreadContext.getBuilderThreadContext();
    if (builderContext != null && !builderContext.hasLocalLinks()) {
      // Recomputes the URL when the cached one is empty or no longer starts with the current
      // global base URL, so a changed base URL is picked up.
      if ((fullUrl == null || fullUrl.length() == 0) || !fullUrl.startsWith(UrlUtil.getGlobalBaseUrl())) {
        fullUrl = UrlUtil.getClasspathResourceUri("smartui/img/defaultAvatar.svg", true);
      }
      return fullUrl;
    }

    return url;
  }

}
