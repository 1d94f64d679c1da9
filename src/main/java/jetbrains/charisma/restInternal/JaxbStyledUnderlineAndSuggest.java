/*
 * Bundles a styled underline and a suggestion list into one JAXB 'underlineAndSuggest' element, so
 * a client gets both from a single response. The constructor stores both arguments by reference
 * through pass-through eval methods. SearchResource fills it from the same query and folder set.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "underlineAndSuggest"
)
@XmlType(
  name = "JaxbStyledUnderlineAndSuggest"
)
public class JaxbStyledUnderlineAndSuggest {
  @XmlElement(
    name = "underline"
  )
  private JaxbStyledUnderline underline;

  @XmlElement(
    name = "suggest"
  )
  private JaxbSuggest suggest;


  public JaxbStyledUnderlineAndSuggest() {
  }

  public JaxbStyledUnderlineAndSuggest(final JaxbStyledUnderline underline, final JaxbSuggest suggest) {

    this.underline = evalUnderline(underline, suggest);
    this.suggest = evalSuggest(underline, suggest);
  }

  public JaxbStyledUnderline getUnderline() {
    return underline;
  }

  public JaxbSuggest getSuggest() {
    return suggest;
  }

  private JaxbStyledUnderline evalUnderline(final JaxbStyledUnderline underline, final JaxbSuggest suggest) {
    return underline;
  }

  private JaxbSuggest evalSuggest(final JaxbStyledUnderline underline, final JaxbSuggest suggest) {
    return suggest;
  }
}
