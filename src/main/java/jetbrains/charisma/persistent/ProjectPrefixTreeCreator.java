/*
 * Registers an empty prefix tree, wrapped as a WildcardPrefixCollection, with the parser's tree
 * collection under the key PROJECT. Both key locations are PRIMARY. getOrdinal reports 50 to the
 * IPrefixTreeCreator contract.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.youtrack.api.parser.IPrefixTreeCreator;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

public class ProjectPrefixTreeCreator implements IPrefixTreeCreator {

  public static final String PROJECT = "PROJECT";

  public ProjectPrefixTreeCreator() {
  }

  @Override
  public int getOrdinal() {
    return 50;
  }

  public void addPrefixTreeTo(IPrefixTrees pt) {
    // Each call puts a new empty PrefixTree, so nothing is shared between calls.
    pt.putTree(PROJECT, new WildcardPrefixCollection(new PrefixTree()), TreeKeyLocation.PRIMARY, TreeKeyLocation.PRIMARY, null);
  }
}
