// Stand-in for the MPS collections runtime: collection views (a null collection counts as empty).
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CollectionSequence {
  private CollectionSequence() {
  }

  public static <T> ICollectionSequence<T> fromCollection(Collection<T> collection) {
    if (collection instanceof ICollectionSequence) {
      return (ICollectionSequence<T>) collection;
    }
    return new View<T>(collection == null ? new ArrayList<T>() : collection);
  }

  private static class View<T> extends AbstractCollection<T> implements ICollectionSequence<T> {
    private final Collection<T> collection;

    View(Collection<T> collection) {
      this.collection = collection;
    }

    public Iterator<T> iterator() {
      return collection.iterator();
    }

    public int size() {
      return collection.size();
    }

    public boolean contains(Object element) {
      return collection.contains(element);
    }

    public boolean add(T element) {
      return collection.add(element);
    }
  }
}
