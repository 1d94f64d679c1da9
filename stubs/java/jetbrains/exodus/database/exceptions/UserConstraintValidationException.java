// Stand-in for the maker's transient store: a constraint of the program's own code is broken.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class UserConstraintValidationException extends DataIntegrityViolationException {
  public UserConstraintValidationException(String message) {
    super(message, message, null);
  }

  public UserConstraintValidationException(String message, TransientEntity entity) {
    super(message, message, entity);
  }
}
