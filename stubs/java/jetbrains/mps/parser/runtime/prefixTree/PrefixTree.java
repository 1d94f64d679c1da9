// Stand-in for the MPS parser runtime: a prefix tree over the words of the stored phrases.
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrefixTree extends PrefixIterable {
  private final Node root = new Node();

  public PrefixTree() {
  }

  protected Node getRoot() {
    return root;
  }

  public void put(String phrase, Object value) {
    putWords(root, words(phrase), 0, value);
  }

  public void clear() {
    root.children.clear();
    root.values.clear();
  }

  public static class Node {
    final Map<String, Node> children = new TreeMap<String, Node>();
    final List<Object> values = new ArrayList<Object>();

    Node child(String word, boolean create) {
      Node child = children.get(word);
      if (child == null && create) {
        child = new Node();
        children.put(word, child);
      }
      return child;
    }
  }
}
