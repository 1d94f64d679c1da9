/*
 * A piece of preview text plus an Operation that decides how append writes it. PLAIN escapes the
 * text with BaseHtmlStringUtil.html, and RAW writes it verbatim. HIGHLIGHT wraps the escaped text
 * in a span of class highlightedWord whose title is the escaped query. ELLIPSIS writes the fixed
 * ELLIPSIS string and carries no word. Tokens are made only through the static factories, and
 * equality and hashing use both word and operation.
 */
package jetbrains.charisma.smartui.highlight;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

public class Token {
  public static final String ELLIPSIS = " ... ";
  /**
   * This is 5 for " ... "; parseSnapshot skips the start of a text only when the first match lies
   * further in than this plus the lead-in.
   */
  public static final int ELLIPSIS_LENGTH = ELLIPSIS.length();
  private String word;
  private Operation operation;

  private Token(String word, Operation operation) {
    this.word = word;
    this.operation = operation;
  }

  public void append(StringBuilder builder, String highlightWords) {
    switch (operation) {
      case PLAIN:
        builder.append(BaseHtmlStringUtil.html(word));
        break;

      case RAW:
        builder.append(word);
        break;

      case HIGHLIGHT:
        builder.append("<span");
        builder.append(" class=\"" + "highlightedWord" + "\"");
        builder.append(" title=\"" + BaseHtmlStringUtil.html(highlightWords) + "\"");
        builder.append(">");
        builder.append(BaseHtmlStringUtil.html(word));
        builder.append("</span>");
        break;
      case ELLIPSIS:
        builder.append(ELLIPSIS);
        break;
    }
  }

  @Override
  public int hashCode() {
    // Null and empty words both contribute 0, which is XORed with the operation's hash.
    return (word != null && word.length() > 0 ? word.hashCode() : 0) ^ operation.hashCode();
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof Token)) {
      return false;
    }

    Token that = (Token) object;
    return objectsEqual(word, that.word) && operation.equals(that.operation);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // An empty query is passed, so HIGHLIGHT tokens render with an empty title.
    append(builder, "");
    return builder.toString();
  }

  public String getWord() {
    return word;
  }

  public Operation getOperation() {
    return operation;
  }

  public static Token plain(String text) {
    return new Token(text, Operation.PLAIN);
  }

  public static Token raw(String text) {
    return new Token(text, Operation.RAW);
  }

  public static Token ellipsis() {
    return new Token(null, Operation.ELLIPSIS);
  }

  public static Token highlight(String text) {
    return new Token(text, Operation.HIGHLIGHT);
  }

  private static boolean objectsEqual(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
