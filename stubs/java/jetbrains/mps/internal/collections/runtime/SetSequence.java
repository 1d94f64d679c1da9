// Stand-in for the MPS collections runtime: set views (a null set counts as a new empty one).
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SetSequence {
  private SetSequence() {
  }

  public static <T> ISetSequence<T> fromSet(Set<T> set) {
    if (set instanceof ISetSequence) {
      return (ISetSequence<T>) set;
    }
    return new View<T>(set == null ? new HashSet<T>() : set);
  }

  @SafeVarargs
  public static <T> ISetSequence<T> fromSetAndArray(Set<T> set, T... elements) {
    return fromSetWithValues(set, elements == null ? null : Arrays.asList(elements));
  }

  public static <T> ISetSequence<T> fromSetWithValues(Set<T> set, Iterable<? extends T> elements) {
    return fromSet(set).addSequence(elements);
  }

  private static class View<T> extends AbstractSet<T> implements ISetSequence<T> {
    private final Set<T> set;

    View(Set<T> set) {
      this.set = set;
    }

    public Iterator<T> iterator() {
      return set.iterator();
    }

    public int size() {
      return set.size();
    }

    public boolean contains(Object element) {
      return set.contains(element);
    }

    public boolean add(T element) {
      return set.add(element);
    }

    public boolean remove(Object element) {
      return set.remove(element);
    }
  }
}
