// Stand-in for the MPS collections runtime: a set view with the sequence operations; changes go to the set.
package jetbrains.mps.internal.collections.runtime;

import java.util.Set;

public interface ISetSequence<T> extends Set<T>, ISequence<T> {
  boolean isEmpty();

  boolean contains(Object element);

  default T addElement(T element) {
    add(element);
    return element;
  }

  default ISetSequence<T> addSequence(Iterable<? extends T> elements) {
    Sequence.stream(elements).forEach(this::add);
    return this;
  }

  default ISetSequence<T> removeSequence(Iterable<?> elements) {
    Sequence.stream(elements).forEach(this::remove);
    return this;
  }
}
