// Stand-in for the MPS parser runtime: a position in a prefix tree, moved word by word.
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.parser.runtime.lexer.Word;

public class PrefixIterator<T> {
  private PrefixTree.Node node;

  PrefixIterator(PrefixTree.Node node) {
    this.node = node;
  }

  /**
   * Moves along the words; false (and the position is kept) if the tree has no such path.
   */
  public boolean move(Iterable<Word> words) {
    PrefixTree.Node current = node;
    for (Word word : words) {
      current = current.child(word.getText().toLowerCase(), false);
      if (current == null) {
        return false;
      }
    }
    node = current;
    return true;
  }

  /**
   * The values stored exactly at the position.
   */
  @SuppressWarnings("unchecked")
  public Iterable<T> getValues(IPredicate<T> predicate) {
    List<T> result = new ArrayList<T>();
    for (Object value : node.values) {
      if (predicate == null || predicate.matches((T) value)) {
        result.add((T) value);
      }
    }
    return result;
  }

  /**
   * The values stored below the position whose next word starts with the given start (completion).
   */
  @SuppressWarnings("unchecked")
  public Iterable<T> getCompletions(String wordStart, IPredicate<T> predicate) {
    Set<T> result = new LinkedHashSet<T>();
    String start = wordStart.toLowerCase();
    for (Map.Entry<String, PrefixTree.Node> child : node.children.entrySet()) {
      if (child.getKey().startsWith(start)) {
        collect(child.getValue(), predicate, result);
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private void collect(PrefixTree.Node from, IPredicate<T> predicate, Set<T> result) {
    for (Object value : from.values) {
      if (predicate == null || predicate.matches((T) value)) {
        result.add((T) value);
      }
    }
    for (PrefixTree.Node child : from.children.values()) {
      collect(child, predicate, result);
    }
  }
}
