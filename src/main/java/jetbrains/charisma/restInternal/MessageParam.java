/*
 * JAXB element "param" holding one ReorderResult message parameter in its "value" attribute.
 * evalValue returns the constructor argument unchanged.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "param"
)
@XmlType(
  name = "MessageParam"
)
public class MessageParam {
  @XmlAttribute(
    name = "value"
  )
  private String value;

  public MessageParam() {
  }

  public MessageParam(String param) {
    this.value = evalValue(param);
  }

  public String getValue() {
    return this.value;
  }

  private String evalValue(String param) {
    return param;
  }
}
