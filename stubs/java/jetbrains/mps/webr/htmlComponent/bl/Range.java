// Stand-in for the webr html components: a styled range [start, end) of a text.
package jetbrains.mps.webr.htmlComponent.bl;

public class Range {
  private final int start;
  private final int end;
  private final int type;

  public Range(int start, int end, int type) {
    this.start = start;
    this.end = end;
    this.type = type;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public int getType() {
    return type;
  }
}
