// Stand-in for the MPS collections runtime: maps an element to several for Sequence.translate.
package jetbrains.mps.internal.collections.runtime;

public interface ITranslator2<T, U> {
  Iterable<U> translate(T it);
}
