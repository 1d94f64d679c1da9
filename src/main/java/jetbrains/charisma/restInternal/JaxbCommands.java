/*
 * Wraps a sequence of ICommand objects as a JAXB 'commands' element holding one JaxbCommand per
 * input, built in the constructor. The no-argument constructor is for JAXB and leaves the list
 * null.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.commands.ICommand;

@XmlRootElement(
  name = "commands"
)
@XmlType(
  name = "JaxbCommands"
)
public class JaxbCommands {
  @XmlElement(
    name = "command"
  )
  private List<JaxbCommand> command;


  public JaxbCommands() {
  }

  public JaxbCommands(final Iterable<ICommand> command) {

    // Every JaxbCommand is built here and stored in a new ArrayList in input order. An empty input
    // yields an empty list.
    this.command = ListSequence.fromListWithValues(new ArrayList<JaxbCommand>(), evalCommand(command));
  }

  public List<JaxbCommand> getCommand() {
    return command;
  }

  private Iterable<JaxbCommand> evalCommand(final Iterable<ICommand> command) {
    return Sequence.fromIterable(command).select(new ISelector<ICommand, JaxbCommand>() {
      public JaxbCommand select(ICommand it) {
        return new JaxbCommand(it);
      }
    });
  }
}
