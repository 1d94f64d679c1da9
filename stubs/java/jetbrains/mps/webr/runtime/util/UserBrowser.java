// Stand-in for the webr page framework: the browser family of the current request.
package jetbrains.mps.webr.runtime.util;

public enum UserBrowser {
  INTERNET_EXPLORER,
  FIREFOX,
  CHROME,
  SAFARI,
  OPERA,
  UNKNOWN
}
