// Stand-in for the maker's transient store: a required property is not set.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class NullPropertyException extends DataIntegrityViolationException {
  public NullPropertyException(TransientEntity entity, String propertyName) {
    super(entity.getType() + "." + propertyName + " is required", "Property " + propertyName + " is required", entity);
  }
}
