/*
 * Combines a Range-based underline and a suggestion list into one JAXB 'underlineAndSuggest'
 * element, storing both by reference through pass-through eval methods. It shares its root element
 * name with JaxbStyledUnderlineAndSuggest. It differs only in holding a JaxbUnderline instead of a
 * JaxbStyledUnderline.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "underlineAndSuggest"
)
@XmlType(
  name = "JaxbUnderlineAndSuggest"
)
public class JaxbUnderlineAndSuggest {
  @XmlElement(
    name = "underline"
  )
  private JaxbUnderline underline;

  @XmlElement(
    name = "suggest"
  )
  private JaxbSuggest suggest;


  public JaxbUnderlineAndSuggest() {
  }

  public JaxbUnderlineAndSuggest(final JaxbUnderline underline, final JaxbSuggest suggest) {

    this.underline = evalUnderline(underline, suggest);
    this.suggest = evalSuggest(underline, suggest);
  }

  public JaxbUnderline getUnderline() {
    return underline;
  }

  public JaxbSuggest getSuggest() {
    return suggest;
  }

  private JaxbUnderline evalUnderline(final JaxbUnderline underline, final JaxbSuggest suggest) {
    return underline;
  }

  private JaxbSuggest evalSuggest(final JaxbUnderline underline, final JaxbSuggest suggest) {
    return suggest;
  }
}
