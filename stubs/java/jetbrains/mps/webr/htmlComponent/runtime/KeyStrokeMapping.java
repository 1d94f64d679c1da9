// Stand-in for the webr html components: the key of a shortcut on some operating systems and browsers (a null
// entry, or an empty list, stands for any).
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

public class KeyStrokeMapping implements IKeyStrokeMapping {
  private List<UserOS> oses = new ArrayList<UserOS>();
  private List<UserBrowser> browsers = new ArrayList<UserBrowser>();
  private Key key;

  public Iterable<UserOS> getOses() {
    return oses;
  }

  public void setOses(List<UserOS> oses) {
    this.oses = oses;
  }

  public Iterable<UserBrowser> getBrowsers() {
    return browsers;
  }

  public void setBrowsers(List<UserBrowser> browsers) {
    this.browsers = browsers;
  }

  public IKey getKey() {
    return key;
  }

  public void setKey(Key key) {
    this.key = key;
  }

  public boolean appliesTo(UserOS os, UserBrowser browser) {
    return matches(oses, os) && matches(browsers, browser);
  }

  private static <T> boolean matches(List<T> values, T value) {
    return values.isEmpty() || values.contains(null) || values.contains(value);
  }
}
