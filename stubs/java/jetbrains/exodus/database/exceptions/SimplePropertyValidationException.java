// Stand-in for the maker's transient store: a property has a wrong value.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class SimplePropertyValidationException extends DataIntegrityViolationException {
  public SimplePropertyValidationException(String message, String displayMessage, TransientEntity entity, String propertyName) {
    super(message, displayMessage, entity);
  }
}
