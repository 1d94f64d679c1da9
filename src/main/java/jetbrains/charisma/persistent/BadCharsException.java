/*
 * Validation failure for a property holding forbidden characters; it builds one localized text and
 * passes it to the superclass as both message arguments, along with the entity and property name.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * A property holds characters it may not have.
 */
public class BadCharsException extends SimplePropertyValidationException {
  public BadCharsException(TransientEntity entity, String propertyName, String propertyPresentation, String badChars) {
    super(message(propertyPresentation, badChars), message(propertyPresentation, badChars), entity, propertyName);
  }

  private static String message(String propertyPresentation, String badChars) {
    // The key takes the property presentation as {0} and the bad characters as {1}; the localizer
    // bean is looked up on each construction, so the bean context must be running.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BadCharsException.{0}_should_not_contain_characters_{1}", propertyPresentation, badChars);
  }
}
