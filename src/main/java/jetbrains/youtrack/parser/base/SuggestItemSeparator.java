package jetbrains.youtrack.parser.base;

import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * Separates two groups of completions (e.g. the query's completions from the recent queries).
 */
public class SuggestItemSeparator extends SuggestItem {
  public SuggestItemSeparator(String title) {
    super("", title);
  }
}
