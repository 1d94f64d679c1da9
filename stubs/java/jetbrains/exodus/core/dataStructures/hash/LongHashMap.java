// Stand-in for the maker's data structures: a map with long keys.
package jetbrains.exodus.core.dataStructures.hash;

public class LongHashMap<V> extends java.util.HashMap<Long, V> {
}
