/*
 * Holds a JAXB-serializable snapshot of one parsed command: its display text, error flag, delete
 * flag and quick fixes. These are copied from an ICommand once, in the constructor. Each field is
 * filled by a private eval method, and the getters only return the stored values. The no-argument
 * constructor is for JAXB and leaves every field at its default.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.youtrack.api.commands.CommandQuickFix;
import jetbrains.youtrack.api.commands.ICommand;

import webr.framework.function.HtmlStringUtil;

@XmlRootElement(
  name = "command"
)
@XmlType(
  name = "JaxbCommand"
)
public class JaxbCommand {
  @XmlElement(
    name = "desc"
  )
  private String desc;

  @XmlElement(
    name = "error"
  )
  private boolean error;

  @XmlElement(
    name = "isDelete"
  )
  private boolean isDelete;

  @XmlElement(
    name = "quickFixes"
  )
  private List<CommandQuickFix> quickFixes;


  public JaxbCommand() {
  }

  public JaxbCommand(final ICommand command) {

    // The text depends on the command's state; see evalDesc.
    desc = evalDesc(command);

    error = evalError(command);
    isDelete = evalIsDelete(command);
    // Copies the quick fixes into a new ArrayList, so the serialized list is a separate list from
    // the collection the command returned.
    quickFixes = ListSequence.fromListWithValues(new ArrayList<CommandQuickFix>(), evalQuickFixes(command));
  }

  public String getDesc() {
    return desc;
  }

  public boolean getError() {
    return error;
  }

  public boolean getIsDelete() {
    return isDelete;
  }

  public List<CommandQuickFix> getQuickFixes() {
    return quickFixes;
  }

  private String evalDesc(final ICommand command) {
    String res;
    // A command that is not in error and has an executor shows the executor's presentation. An
    // erroneous command, or one with no executor, falls back to its text passed through
    // HtmlStringUtil.html. For example, when isError is true the text branch is taken even if an
    // executor exists.
    if (!(command.isError()) && command.getCommandExecutor() != null) {
      res = command.getCommandExecutor().getPresentation();
    } else {
      res = HtmlStringUtil.html(command.getText());
    }
    return res;
  }

  private boolean evalError(final ICommand command) {
    return command.isError();
  }

  private boolean evalIsDelete(final ICommand command) {
    return command.isDelete();
  }

  private Collection<CommandQuickFix> evalQuickFixes(final ICommand command) {
    return command.getQuickFixes();
  }
}
