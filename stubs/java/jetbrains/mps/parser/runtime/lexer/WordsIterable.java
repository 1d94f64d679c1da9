// Stand-in for the MPS parser runtime: the words from..to (inclusive) of a word list.
package jetbrains.mps.parser.runtime.lexer;

import java.util.Iterator;
import java.util.List;

public class WordsIterable implements Iterable<Word> {
  private final List<Word> words;
  private final int from;
  private final int to;

  public WordsIterable(List<Word> words, int from, int to) {
    this.words = words;
    this.from = from;
    this.to = to;
  }

  public Iterator<Word> iterator() {
    return words.subList(from, to + 1).iterator();
  }
}
