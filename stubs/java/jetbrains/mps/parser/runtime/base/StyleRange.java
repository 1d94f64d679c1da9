// Stand-in for the MPS parser runtime: a styled range of a typed query (highlighting), with an optional title.
package jetbrains.mps.parser.runtime.base;

public class StyleRange {
  private final int startOffset;
  private final int length;
  private final String styleClass;
  private final String title;

  public StyleRange(int startOffset, int length, String styleClass, String title) {
    this.startOffset = startOffset;
    this.length = length;
    this.styleClass = styleClass;
    this.title = title;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getLength() {
    return length;
  }

  public String getStyleClass() {
    return styleClass;
  }

  public String getTitle() {
    return title;
  }
}
