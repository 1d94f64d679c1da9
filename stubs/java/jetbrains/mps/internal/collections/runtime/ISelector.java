// Stand-in for the MPS collections runtime: maps an element for Sequence.select and sort.
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, U> {
  U select(T it);
}
