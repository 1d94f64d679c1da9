// Stand-in for the maker's data structures: a hash map.
package jetbrains.exodus.core.dataStructures.hash;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
}
