// Stand-in for the maker's data structures: a set created with one element.
package jetbrains.exodus.core.dataStructures;

public class NanoSet<T> extends java.util.HashSet<T> {
  public NanoSet(T element) {
    super(2);
    add(element);
  }
}
