/*
 * Bean-style holder for issue link providers; the getter returns whatever list was last set, or
 * null before any is set.
 */
package jetbrains.charisma.wiki;

import java.util.List;

public class PluginHolder {
  private List<WikiIssueLinkProvider> myIssueLinkProviders;

  public PluginHolder() {
  }

  public List<WikiIssueLinkProvider> getIssueLinkProviders() {
    return myIssueLinkProviders;
  }

  public void setIssueLinkProviders(List<WikiIssueLinkProvider> value) {
    myIssueLinkProviders = value;
  }
}
