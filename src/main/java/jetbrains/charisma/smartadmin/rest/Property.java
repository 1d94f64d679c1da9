/*
 * Serializes one name and value pair as a property element, with both parts as XML attributes.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "property")
@XmlType(name = "Property")
public class Property {
  @XmlAttribute(name = "name")

  private String name;

  @XmlAttribute(name = "value")
  private String value;

  public Property() {
  }

  /**
   * Any object may be passed as the value; only its string form from toString is kept, so readers
   * of the XML see text and not the original type.
   */
  public Property(String propertyName, Object value) {
    name = evalName(propertyName, value);
    this.value = evalValue(propertyName, value);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  private String evalName(String propertyName, Object value) {
    return propertyName;
  }

  private String evalValue(String propertyName, Object value) {
    return value.toString();
  }
}
