// Stand-in for the MPS collections runtime: map views (a null map counts as a new empty one).
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapSequence {
  private MapSequence() {
  }

  public static <K, V> IMapSequence<K, V> fromMap(Map<K, V> map) {
    if (map instanceof IMapSequence) {
      return (IMapSequence<K, V>) map;
    }
    return new View<K, V>(map == null ? new HashMap<K, V>() : map, null);
  }

  @SafeVarargs
  public static <K, V> IMapSequence<K, V> fromMapAndKeysArray(Map<K, V> map, K... keys) {
    return new View<K, V>(map == null ? new HashMap<K, V>() : map, keys);
  }

  private static class View<K, V> extends AbstractMap<K, V> implements IMapSequence<K, V> {
    private final Map<K, V> map;
    private final K[] keys;

    View(Map<K, V> map, K[] keys) {
      this.map = map;
      this.keys = keys;
    }

    public Set<Map.Entry<K, V>> entrySet() {
      return map.entrySet();
    }

    public int size() {
      return map.size();
    }

    public boolean isEmpty() {
      return map.isEmpty();
    }

    public boolean containsKey(Object key) {
      return map.containsKey(key);
    }

    public V get(Object key) {
      return map.get(key);
    }

    public V put(K key, V value) {
      return map.put(key, value);
    }

    public V remove(Object key) {
      return map.remove(key);
    }

    public Set<K> keySet() {
      return map.keySet();
    }

    public Collection<V> values() {
      return map.values();
    }

    @SafeVarargs
    public final IMapSequence<K, V> withValues(V... values) {
      for (int i = 0; keys != null && i < keys.length && i < values.length; i++) {
        map.put(keys[i], values[i]);
      }
      return this;
    }

    public Iterator<IMapping<K, V>> iterator() {
      final Iterator<Map.Entry<K, V>> entries = map.entrySet().iterator();
      return new Iterator<IMapping<K, V>>() {
        public boolean hasNext() {
          return entries.hasNext();
        }

        public IMapping<K, V> next() {
          final Map.Entry<K, V> entry = entries.next();
          return new IMapping<K, V>() {
            public K key() {
              return entry.getKey();
            }

            public V value() {
              return entry.getValue();
            }
          };
        }

        public void remove() {
          entries.remove();
        }
      };
    }
  }
}
