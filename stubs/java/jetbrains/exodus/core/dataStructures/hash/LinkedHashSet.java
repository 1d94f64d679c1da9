// Stand-in for the maker's data structures: a hash set keeping insertion order.
package jetbrains.exodus.core.dataStructures.hash;

public class LinkedHashSet<T> extends java.util.LinkedHashSet<T> {
}
