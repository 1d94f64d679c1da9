/*
 * Adds the parsed commands to the underline-and-suggest bundle, so one JAXB element carries the
 * highlighted query, the suggestions and the command list. The constructor stores all three
 * arguments by reference. Each eval method receives every argument but returns only its own. The
 * root element is still named 'underlineAndSuggest', as in JaxbUnderlineAndSuggest, so the element
 * name alone does not tell the two apart.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "underlineAndSuggest"
)
@XmlType(
  name = "JaxbUnderlineAndSuggestAndCommands"
)
public class JaxbUnderlineAndSuggestAndCommands {
  @XmlElement(
    name = "underline"
  )
  private JaxbUnderline underline;

  @XmlElement(
    name = "suggest"
  )
  private JaxbSuggest suggest;

  /**
   * Serialized as a 'commands' element wrapping a JaxbCommands, which holds one 'command' entry
   * per parsed command.
   */
  @XmlElement(
    name = "commands"
  )
  private JaxbCommands commands;


  public JaxbUnderlineAndSuggestAndCommands() {
  }

  public JaxbUnderlineAndSuggestAndCommands(final JaxbUnderline underline, final JaxbSuggest suggest, final JaxbCommands commands) {

    this.underline = evalUnderline(underline, suggest, commands);
    this.suggest = evalSuggest(underline, suggest, commands);
    this.commands = evalCommands(underline, suggest, commands);
  }

  public JaxbUnderline getUnderline() {
    return underline;
  }

  public JaxbSuggest getSuggest() {
    return suggest;
  }

  public JaxbCommands getCommands() {
    return commands;
  }

  private JaxbUnderline evalUnderline(final JaxbUnderline underline, final JaxbSuggest suggest, final JaxbCommands commands) {
    return underline;
  }

  private JaxbSuggest evalSuggest(final JaxbUnderline underline, final JaxbSuggest suggest, final JaxbCommands commands) {
    return suggest;
  }

  private JaxbCommands evalCommands(final JaxbUnderline underline, final JaxbSuggest suggest, final JaxbCommands commands) {
    return commands;
  }
}
