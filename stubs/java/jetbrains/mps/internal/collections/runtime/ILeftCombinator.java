// Stand-in for the MPS collections runtime: the step of Sequence.foldLeft.
package jetbrains.mps.internal.collections.runtime;

public interface ILeftCombinator<T, S> {
  S combine(S s, T it);
}
