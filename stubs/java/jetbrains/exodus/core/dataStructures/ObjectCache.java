// Stand-in for the maker's data structures: a cache of limited size that drops the least recently used entry.
package jetbrains.exodus.core.dataStructures;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectCache<K, V> {
  private final Map<K, V> map;

  public ObjectCache(final int size) {
    map = new LinkedHashMap<K, V>(16, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > size;
      }
    };
  }

  public void cacheObject(K key, V value) {
    map.put(key, value);
  }

  public V getObject(K key) {
    return map.get(key);
  }

  public V tryKey(K key) {
    return map.get(key);
  }

  public V remove(K key) {
    return map.remove(key);
  }

  public void clear() {
    map.clear();
  }
}
