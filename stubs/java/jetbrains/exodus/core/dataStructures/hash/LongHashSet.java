// Stand-in for the maker's data structures: a set of longs.
package jetbrains.exodus.core.dataStructures.hash;

public class LongHashSet extends java.util.HashSet<Long> {
}
