// Stand-in for the MPS collections runtime: one key/value pair of a map sequence.
package jetbrains.mps.internal.collections.runtime;

public interface IMapping<K, V> {
  K key();

  V value();
}
