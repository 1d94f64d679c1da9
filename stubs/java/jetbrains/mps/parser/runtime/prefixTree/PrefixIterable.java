// Stand-in for the MPS parser runtime: values stored under word sequences (lower-case), walked with a PrefixIterator.
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.List;

import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;

public abstract class PrefixIterable {
  protected abstract PrefixTree.Node getRoot();

  /**
   * Stores the value under the words of the phrase.
   */
  public abstract void put(String phrase, Object value);

  public abstract void clear();

  public <T> PrefixIterator<T> prefixIterator() {
    return new PrefixIterator<T>(getRoot());
  }

  protected static void putWords(PrefixTree.Node root, List<Word> words, int from, Object value) {
    PrefixTree.Node node = root;
    for (int i = from; i < words.size(); i++) {
      node = node.child(words.get(i).getText(), true);
    }
    if (node != root && !(node.values.contains(value))) {
      node.values.add(value);
    }
  }

  protected static List<Word> words(String phrase) {
    return Tokenizer.toWords(phrase, true, false);
  }
}
