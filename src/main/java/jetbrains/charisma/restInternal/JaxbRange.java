/*
 * Converts one highlight Range into a JAXB 'range' element with start, end, type and style,
 * copying the values in the constructor. The style comes only from ranges that are also ICell
 * instances. JaxbUnderline builds one of these per range.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.webr.htmlComponent.bl.Range;
import jetbrains.youtrack.api.commands.ICell;

@XmlRootElement(
  name = "range"
)
@XmlType(
  name = "JaxbRange"
)
public class JaxbRange {
  @XmlElement(
    name = "start"
  )
  private int start;

  @XmlElement(
    name = "end"
  )
  private int end;

  @XmlElement(
    name = "type"
  )
  private int type;

  @XmlElement(
    name = "style"
  )
  private String style;


  public JaxbRange() {
  }

  public JaxbRange(final Range range) {

    start = evalStart(range);
    end = evalEnd(range);
    type = evalType(range);
    style = evalStyle(range);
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

  public String getStyle() {
    return style;
  }

  private int evalStart(final Range range) {
    return range.getStart();
  }

  private int evalEnd(final Range range) {
    return range.getEnd();
  }

  private int evalType(final Range range) {
    return range.getType();
  }

  private String evalStyle(final Range range) {
    // Ranges that are not ICell get an empty string rather than null, so the style element is
    // still present for plain ranges.
    return ((range instanceof ICell) ? ((ICell) range).getUnderlineStyle() : "");
  }
}
