// Stand-in for the MPS internationalization runtime: a message key with its arguments, formatted on demand.
package jetbrains.mps.internationalization.runtime;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LocalizationObject {
  private final String key;
  private final Object[] arguments;

  public LocalizationObject(String key, Object[] arguments) {
    this.key = key;
    this.arguments = arguments;
  }

  public String getLocalizedMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(key, arguments);
  }
}
