/*
 * A number answered by REST calls, written by JAXB as an element named count with the number in
 * attribute value.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "count")
@XmlType(name = "Count")
public class Count {
  @XmlAttribute(name = "value")
  private long value;

  /**
   * JAXB needs this no-argument constructor.
   */
  public Count() {
  }

  public Count(long value) {
    this.value = value;
  }

  public long getValue() {
    return value;
  }
}
