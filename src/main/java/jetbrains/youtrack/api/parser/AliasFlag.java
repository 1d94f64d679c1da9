package jetbrains.youtrack.api.parser;

/**
 * Where an alias of a field is offered: in the sort settings or in the visibility settings.
 */
public enum AliasFlag {
  SORT,
  VISIBILITY
}
