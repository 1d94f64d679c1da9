package jetbrains.youtrack.api.parser;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;

/**
 * The named prefix trees of values that the query language looks values up in.
 */
public interface IPrefixTrees {
  /**
   * @param aloneLocation where the tree is looked up for a value written alone ("#value"), null: never
   * @param fieldLocation where it is looked up for a value written after its field ("field: value")
   * @param field the field of the values, null: the values know their field
   */
  void putTree(String key, PrefixIterable tree, TreeKeyLocation aloneLocation, TreeKeyLocation fieldLocation, IField field);

  /**
   * Reads a tree (null if there is none) under the lock of the trees.
   */
  <R> R read(String key, _FunctionTypes._return_P1_E0<R, PrefixIterable> reader);
}
