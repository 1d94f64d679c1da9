// Stand-in for the MPS collections runtime: list views (a null list counts as a new empty one).
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ListSequence {
  private ListSequence() {
  }

  public static <T> IListSequence<T> fromList(List<T> list) {
    if (list instanceof IListSequence) {
      return (IListSequence<T>) list;
    }
    return new View<T>(list == null ? new ArrayList<T>() : list);
  }

  @SafeVarargs
  public static <T> IListSequence<T> fromListAndArray(List<T> list, T... elements) {
    return fromListWithValues(list, elements == null ? null : Arrays.asList(elements));
  }

  public static <T> IListSequence<T> fromListWithValues(List<T> list, Iterable<? extends T> elements) {
    return fromList(list).addSequence(elements);
  }

  private static class View<T> extends AbstractList<T> implements IListSequence<T> {
    private final List<T> list;

    View(List<T> list) {
      this.list = list;
    }

    public T get(int index) {
      return list.get(index);
    }

    public int size() {
      return list.size();
    }

    public T set(int index, T element) {
      return list.set(index, element);
    }

    public void add(int index, T element) {
      list.add(index, element);
    }

    public T remove(int index) {
      return list.remove(index);
    }

    public Iterator<T> iterator() {
      return list.iterator();
    }
  }
}
