// Stand-in for the webr page framework: a logic error whose message is a localized text.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class LocalizedLogicException extends LogicException {
  public LocalizedLogicException(LocalizationObject message) {
    super(message.getLocalizedMessage());
  }
}
