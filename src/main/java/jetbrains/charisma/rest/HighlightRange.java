/*
 * Serializable highlight span built from a parser StyleRange: the constructor copies the style
 * class and start offset and turns the range's length into an end offset, while the no-argument
 * constructor serves JAXB unmarshalling.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.parser.runtime.base.StyleRange;

@XmlRootElement(name = "range")
@XmlType(name = "HighlightRange")
public class HighlightRange {
  @XmlElement(name = "styleClass")
  private String styleClass;
  @XmlElement(name = "start")
  private int start;
  @XmlElement(name = "end")
  private int end;

  public HighlightRange() {
  }

  public HighlightRange(StyleRange range) {
    this.styleClass = evalStyleClass(range);
    this.start = evalStart(range);
    this.end = evalEnd(range);
  }

  public String getStyleClass() {
    return styleClass;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  private String evalStyleClass(StyleRange range) {
    return range.getStyleClass();
  }

  private int evalStart(StyleRange range) {
    return range.getStartOffset();
  }

  private int evalEnd(StyleRange range) {
    // The end is start plus length, so a range starting at 4 with length 3 gives end 7.
    return range.getStartOffset() + range.getLength();
  }
}
