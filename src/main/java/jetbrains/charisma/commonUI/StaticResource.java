/*
 * Holds a classpath resource path and turns it into a URI through UrlUtil, with the hashed flag
 * either off or on.
 */
package jetbrains.charisma.commonUI;

import webr.framework.url.UrlUtil;

public class StaticResource {

  private final String path;

  public StaticResource(String path) {
    this.path = path;
  }

  public String getURL(){
    return UrlUtil.getClasspathResourceUri(path, false);
  }

  @SuppressWarnings("unused")
  public String getHashedURL() {
    return UrlUtil.getClasspathResourceUri(path, true);
  }
}
