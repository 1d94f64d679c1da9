// Stand-in for the MPS collections runtime: a map view; as a sequence it yields the key/value pairs.
package jetbrains.mps.internal.collections.runtime;

import java.util.Map;

public interface IMapSequence<K, V> extends Map<K, V>, ISequence<IMapping<K, V>> {
  boolean isEmpty();

  default V removeKey(K key) {
    return remove(key);
  }

  // puts the values for the keys given to MapSequence.fromMapAndKeysArray, in order
  IMapSequence<K, V> withValues(V... values);
}
