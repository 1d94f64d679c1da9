// Stand-in for the MPS collections runtime: a deque used as a stack, with the sequence operations.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.internal.collections.runtime.backports.Deque;

public interface IDequeSequence<T> extends Deque<T>, ISequence<T> {
  boolean isEmpty();

  boolean contains(Object element);

  default T pushElement(T element) {
    push(element);
    return element;
  }

  default T popElement() {
    return pop();
  }
}
