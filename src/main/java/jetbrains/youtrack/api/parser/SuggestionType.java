package jetbrains.youtrack.api.parser;

/**
 * Kind of a completion or of a token of a query; {@code type} is the number a SuggestItem carries.
 */
public enum SuggestionType {
  CATEGORY_NAME(1),
  CATEGORY_VALUE(2),
  COMMAND_TYPE(3),
  ERROR(4),
  TEXT(5);

  public final int type;

  SuggestionType(int type) {
    this.type = type;
  }
}
