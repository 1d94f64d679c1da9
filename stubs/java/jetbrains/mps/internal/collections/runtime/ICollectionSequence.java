// Stand-in for the MPS collections runtime: a collection view with the sequence operations.
package jetbrains.mps.internal.collections.runtime;

import java.util.Collection;

public interface ICollectionSequence<T> extends Collection<T>, ISequence<T> {
  boolean isEmpty();

  boolean contains(Object element);
}
