// Stand-in for the MPS collections runtime: a list view with the sequence operations; changes go to the list.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface IListSequence<T> extends List<T>, ISequence<T> {
  boolean isEmpty();

  boolean contains(Object element);

  default T addElement(T element) {
    add(element);
    return element;
  }

  default IListSequence<T> addSequence(Iterable<? extends T> elements) {
    Sequence.stream(elements).forEach(this::add);
    return this;
  }

  default T removeElementAt(int index) {
    return remove(index);
  }

  default IListSequence<T> removeWhere(IWhereFilter<? super T> filter) {
    removeIf(filter::accept);
    return this;
  }

  default IListSequence<T> reversedList() {
    List<T> reversed = new ArrayList<T>(this);
    Collections.reverse(reversed);
    return ListSequence.fromList(reversed);
  }

  // the elements from index fromIndex (inclusive) to toIndex (exclusive), as far as the list reaches
  default IListSequence<T> page(int fromIndex, int toIndex) {
    int from = Math.min(Math.max(0, fromIndex), size());
    return ListSequence.fromList(new ArrayList<T>(subList(from, Math.max(from, Math.min(toIndex, size())))));
  }
}
