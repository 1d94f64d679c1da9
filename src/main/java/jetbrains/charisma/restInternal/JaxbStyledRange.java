/*
 * Converts a parser StyleRange into a JAXB 'range' element with start, end, style class and title.
 * The parser supplies a start offset and a length, and the constructor turns these into an end
 * offset. The other values are copied as they are. JaxbStyledUnderline builds one of these per
 * range.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.parser.runtime.base.StyleRange;

@XmlRootElement(
  name = "range"
)
@XmlType(
  name = "JaxbStyledRange"
)
public class JaxbStyledRange {
  @XmlElement(
    name = "start"
  )
  private int start;

  @XmlElement(
    name = "end"
  )
  private int end;

  @XmlElement(
    name = "styleClass"
  )
  private String styleClass;

  @XmlElement(
    name = "title"
  )
  private String title;


  public JaxbStyledRange() {
  }

  public JaxbStyledRange(final StyleRange range) {

    start = evalStart(range);
    end = evalEnd(range);
    styleClass = evalStyleClass(range);
    title = evalTitle(range);
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public String getStyleClass() {
    return styleClass;
  }

  public String getTitle() {
    return title;
  }

  private int evalStart(final StyleRange range) {
    return range.getStartOffset();
  }

  private int evalEnd(final StyleRange range) {
    // End is start plus length, so it is one past the last covered offset. For example, offset 4
    // with length 3 covers 4, 5 and 6 and gives end 7.
    return range.getStartOffset() + range.getLength();
  }

  private String evalStyleClass(final StyleRange range) {
    return range.getStyleClass();
  }

  private String evalTitle(final StyleRange range) {
    return range.getTitle();
  }
}
