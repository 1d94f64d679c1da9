// Stand-in for the MPS parser runtime: one completion of a typed query (the option, the text range it
// replaces, the range that matched, the caret after it), filled by subclasses.
package jetbrains.mps.parser.runtime.base;

public class SuggestItem {
  protected String prefix;
  protected String option;
  protected String suffix;
  protected String description;
  protected boolean htmlDescription;
  protected boolean complete;
  protected int caretPosition;
  protected int completionStart;
  protected int completionEnd;
  protected int matchingStart;
  protected int matchingEnd;
  protected int suggestionType;

  public SuggestItem(String option, String description) {
    this.option = option;
    this.description = description;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getOption() {
    return option;
  }

  public String getSuffix() {
    return suffix;
  }

  public String getDescription() {
    return description;
  }

  public boolean isHtmlDescription() {
    return htmlDescription;
  }

  public boolean isComplete() {
    return complete;
  }

  public int getCaretPosition() {
    return caretPosition;
  }

  public int getCompletionStart() {
    return completionStart;
  }

  public int getCompletionEnd() {
    return completionEnd;
  }

  public int getMatchingStart() {
    return matchingStart;
  }

  public int getMatchingEnd() {
    return matchingEnd;
  }

  public int getSuggestionType() {
    return suggestionType;
  }
}
