// Stand-in for the MPS parser runtime: a prefix tree in which a phrase is found from any of its words,
// not only from the first one ("Demo Project" is found by "project" too).
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.List;

import jetbrains.mps.parser.runtime.lexer.Word;

public class WildcardPrefixCollection extends PrefixIterable {
  private final PrefixTree tree;

  public WildcardPrefixCollection(PrefixTree tree) {
    this.tree = tree;
  }

  protected PrefixTree.Node getRoot() {
    return tree.getRoot();
  }

  public void put(String phrase, Object value) {
    List<Word> words = words(phrase);
    for (int i = 0; i < words.size(); i++) {
      putWords(tree.getRoot(), words, i, value);
    }
  }

  public void clear() {
    tree.clear();
  }
}
