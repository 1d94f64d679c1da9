// Stand-in for the MPS collections runtime: deque views. Every backports.Deque of this program is a
// backports.LinkedList, which is its own view; a null deque counts as a new empty one.
package jetbrains.mps.internal.collections.runtime;

import jetbrains.mps.internal.collections.runtime.backports.Deque;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;

public class DequeSequence {
  private DequeSequence() {
  }

  public static <T> IDequeSequence<T> fromDeque(Deque<T> deque) {
    return deque == null ? new LinkedList<T>() : (IDequeSequence<T>) deque;
  }
}
