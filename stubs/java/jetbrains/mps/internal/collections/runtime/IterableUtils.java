// Stand-in for the MPS collections runtime: joins the elements of an iterable with a separator.
package jetbrains.mps.internal.collections.runtime;

import java.util.stream.Collectors;

public class IterableUtils {
  private IterableUtils() {
  }

  public static String join(Iterable<?> elements, String separator) {
    return Sequence.stream(elements).map(String::valueOf).collect(Collectors.joining(separator));
  }
}
