// Stand-in for the webr page framework: reads the values that registerInputValue returns.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Collections;

public class InputUtil {
  private InputUtil() {
  }

  public static boolean toBoolean(Object value) {
    return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(String.valueOf(value));
  }

  @SuppressWarnings("unchecked")
  public static <T> Iterable<T> toSequence(Iterable<T> value) {
    return value == null ? (Iterable<T>) Collections.emptyList() : value;
  }
}
