// Stand-in for the MPS parser runtime: a condition on the values of a prefix tree.
package jetbrains.mps.parser.runtime.prefixTree;

public interface IPredicate<T> {
  boolean matches(T value);
}
