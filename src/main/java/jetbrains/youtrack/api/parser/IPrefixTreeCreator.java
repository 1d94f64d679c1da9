package jetbrains.youtrack.api.parser;

/**
 * Contributes the prefix trees of its values; creators run in the order of their ordinals.
 */
public interface IPrefixTreeCreator {
  int getOrdinal();

  void addPrefixTreeTo(IPrefixTrees trees);
}
