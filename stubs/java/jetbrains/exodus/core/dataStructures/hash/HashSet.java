// Stand-in for the maker's data structures: a hash set.
package jetbrains.exodus.core.dataStructures.hash;

import java.util.Collection;

public class HashSet<T> extends java.util.HashSet<T> {
  public HashSet() {
  }

  public HashSet(Collection<? extends T> elements) {
    super(elements);
  }
}
