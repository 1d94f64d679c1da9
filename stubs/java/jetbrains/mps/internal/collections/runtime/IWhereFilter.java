// Stand-in for the MPS collections runtime: a filter for Sequence.where and the like.
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
  boolean accept(T it);
}
