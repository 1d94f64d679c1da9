// Stand-in for the maker's transient store: thrown by a flush (or a hook) when constraints are broken; the
// message is the users' texts of the causes.
package jetbrains.exodus.database.exceptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConstraintsValidationException extends RuntimeException {
  private final Set<DataIntegrityViolationException> causes;

  public ConstraintsValidationException(DataIntegrityViolationException... causes) {
    super(message(causes));
    this.causes = Collections.unmodifiableSet(new LinkedHashSet<DataIntegrityViolationException>(Arrays.asList(causes)));
  }

  public Set<DataIntegrityViolationException> getCauses() {
    return causes;
  }

  private static String message(DataIntegrityViolationException[] causes) {
    StringBuilder result = new StringBuilder();
    for (DataIntegrityViolationException cause : causes) {
      if (result.length() > 0) {
        result.append('\n');
      }
      result.append(cause.displayMessage);
    }
    return result.toString();
  }
}
