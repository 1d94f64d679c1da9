// Stand-in for the maker's data structures: a hash set.
package jetbrains.exodus.core.dataStructures.decorators;

public class HashSetDecorator<T> extends java.util.HashSet<T> {
}
