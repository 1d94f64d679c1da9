package jetbrains.youtrack.api.parser;

import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * A completion made by the query language: the option replaces [completionStart, completionEnd) of the query.
 */
public class Suggestion extends SuggestItem {
  public Suggestion(String option, String description) {
    super(option, description);
    this.complete = true;
  }

  public void setCompletionStart(int completionStart) {
    this.completionStart = completionStart;
  }

  public void setCompletionEnd(int completionEnd) {
    this.completionEnd = completionEnd;
  }

  public void setMatchingStart(int matchingStart) {
    this.matchingStart = matchingStart;
  }

  public void setMatchingEnd(int matchingEnd) {
    this.matchingEnd = matchingEnd;
  }

  public void setType(SuggestionType type) {
    this.suggestionType = type.type;
  }

  public void setMultiValueDescription(String multiValueDescription) {
    if (multiValueDescription != null) {
      this.description = description == null ? multiValueDescription : description + " " + multiValueDescription;
    }
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  /**
   * Places the caret after the option and its suffix, as inserted at completionStart.
   */
  public void placeCaret() {
    this.caretPosition = completionStart + (prefix == null ? 0 : prefix.length()) + option.length() + (suffix == null ? 0 : suffix.length());
  }
}
