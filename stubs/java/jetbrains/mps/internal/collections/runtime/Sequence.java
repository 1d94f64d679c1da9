// Stand-in for the MPS collections runtime: makes sequences of iterables and arrays (null counts as empty).
package jetbrains.mps.internal.collections.runtime;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class Sequence {
  @SuppressWarnings({"unchecked", "rawtypes"})
  static final Comparator<Object> NATURAL = Comparator.nullsFirst((a, b) -> ((Comparable) a).compareTo(b));

  private Sequence() {
  }

  @SuppressWarnings("unchecked")
  public static <T> ISequence<T> fromIterable(final Iterable<T> source) {
    if (source instanceof ISequence) {
      return (ISequence<T>) source;
    }
    if (source == null) {
      return () -> Collections.<T>emptyIterator();
    }
    return source::iterator;
  }

  @SafeVarargs
  public static <T> ISequence<T> fromArray(final T... array) {
    return fromIterable(array == null ? null : Arrays.asList(array));
  }

  public static <T> ISequence<T> singleton(T element) {
    return fromIterable(Collections.singletonList(element));
  }

  @SuppressWarnings("unchecked")
  static <T> Stream<T> stream(Iterable<? extends T> source) {
    return source == null ? Stream.<T>empty() : StreamSupport.stream(((Iterable<T>) source).spliterator(), false);
  }
}
