package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;

/**
 * Checks of property values in flush triggers; a failed check throws ConstraintsValidationException.
 */
public class Constraints {
  /**
   * Characters a name that is part of a URL path may not have.
   */
  public static final String FORBIDDEN_PATH_CHARS = "/\\?#%;";

  private Constraints() {
  }

  public static void assertNoBadChars(Entity entity, String propertyName, String propertyPresentation, String badChars) {
    String value = (String) PrimitiveAssociationSemantics.get(entity, propertyName, String.class, null);
    if (value == null) {
      return;
    }
    for (int i = 0; i < badChars.length(); i++) {
      if (value.indexOf(badChars.charAt(i)) >= 0) {
        throw new ConstraintsValidationException(new BadCharsException((TransientEntity) entity, propertyName, propertyPresentation, badChars));
      }
    }
  }

  public static void assertNoForbiddenPathChars(Entity entity, String propertyName, String propertyPresentation) {
    assertNoBadChars(entity, propertyName, propertyPresentation, FORBIDDEN_PATH_CHARS);
  }
}
