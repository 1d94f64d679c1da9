// Stand-in for the MPS parser runtime: a word of a text with its offsets.
package jetbrains.mps.parser.runtime.lexer;

public class Word {
  private final String text;
  private final int start;

  public Word(String text, int start) {
    this.text = text;
    this.start = start;
  }

  public String getText() {
    return text;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return start + text.length();
  }
}
