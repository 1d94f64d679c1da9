/*
 * Validation error tied to one named field, optionally raised for a specific entity. Callers can
 * ask whether the error concerns a given field, and they can build a handler that points at that
 * field on the entity.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldRelatedUserConstraintValidationException extends UserConstraintValidationException {
  private String fieldName;

  public FieldRelatedUserConstraintValidationException(String message, TransientEntity entity, String field) {
    super(message, entity);
    fieldName = field;
  }

  public FieldRelatedUserConstraintValidationException(String message, String field) {
    super(message);
    fieldName = field;
  }

  public boolean relatesTo(@NotNull TransientEntity entity, @Nullable Object object) {
    // Matches only when the stored field name is non-empty and equals the passed object. The
    // entity argument is never consulted, so the match depends on the field name alone.
    if (isNotEmpty_wphsgu_a0a0a0(fieldName) && fieldName.equals(object)) {
      return true;
    }

    return false;
  }

  public EntityFieldHandler getEntityFieldHandler() {
    // Yields null when no entity id is available, so callers must handle an exception that has no
    // field handler.
    return getEntityId() == null ? null : EntityFieldHandler.create(getEntityId(), fieldName);
  }

  public static boolean isNotEmpty_wphsgu_a0a0a0(String str) {
    return str != null && str.length() > 0;
  }
}
