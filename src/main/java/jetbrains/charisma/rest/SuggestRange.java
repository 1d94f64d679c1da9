/*
 * Start and end offset pair written as XML attributes; the constructor stores both values
 * unchanged through the eval helpers, with no ordering or range check.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "range")
@XmlType(name = "SuggestRange")
public class SuggestRange {
  @XmlAttribute(name = "start")
  private int start;
  @XmlAttribute(name = "end")
  private int end;

  public SuggestRange() {
  }

  public SuggestRange(int start, int end) {
    // A start greater than end, or negative offsets, are kept exactly as passed.
    this.start = evalStart(start, end);
    this.end = evalEnd(start, end);
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  private int evalStart(int start, int end) {
    return start;
  }

  private int evalEnd(int start, int end) {
    return end;
  }
}
