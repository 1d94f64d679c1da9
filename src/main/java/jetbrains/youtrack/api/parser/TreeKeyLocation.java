package jetbrains.youtrack.api.parser;

/**
 * Where the values of a prefix tree are looked up: PRIMARY trees are looked up (and suggested) first,
 * MINOR ones after them.
 */
public enum TreeKeyLocation {
  PRIMARY,
  MINOR
}
