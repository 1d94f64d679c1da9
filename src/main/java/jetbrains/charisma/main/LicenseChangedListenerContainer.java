/*
 * Bean-style holder for a list of license parameter change listeners; the list is stored and
 * returned exactly as given.
 */
package jetbrains.charisma.main;

import java.util.List;

public class LicenseChangedListenerContainer {
  private List<LicenseParamsChangeListener> myListeners;

  public List<LicenseParamsChangeListener> getListeners() {
    return myListeners;
  }

  public void setListeners(List<LicenseParamsChangeListener> value) {
    myListeners = value;
  }

}
