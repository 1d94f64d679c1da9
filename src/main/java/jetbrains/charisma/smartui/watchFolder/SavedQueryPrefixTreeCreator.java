/*
 * Registers an empty prefix tree under the SAVED_QUERY key, with MINOR used for both location
 * arguments and ordinal 70.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.youtrack.api.parser.IPrefixTreeCreator;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

public class SavedQueryPrefixTreeCreator implements IPrefixTreeCreator {
  public static final String SAVED_QUERY = "SAVED_QUERY";

  public SavedQueryPrefixTreeCreator() {
  }

  public int getOrdinal() {
    return 70;
  }

  public void addPrefixTreeTo(IPrefixTrees trees) {
    TreeKeyLocation minor = TreeKeyLocation.MINOR;
    // Each call adds a new, empty tree, passing null as the last argument.
    trees.putTree(SAVED_QUERY, new PrefixTree(), minor, minor, null);
  }
}
