package jetbrains.youtrack.api.parser;

public interface PredefinedNamesChecker {
  /**
   * Whether the name is taken by the query language (a predefined field or keyword).
   */
  boolean isPredefinedFieldName(String name);
}
