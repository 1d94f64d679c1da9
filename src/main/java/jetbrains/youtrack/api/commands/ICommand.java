package jetbrains.youtrack.api.commands;

import java.util.Collection;

/**
 * A command parsed from the command line: its text, whether it is wrong or removes a value, its quick fixes, and the
 * executor that applies it (null when there is none).
 */
public interface ICommand {

  String getText();

  boolean isError();

  boolean isDelete();

  Collection<CommandQuickFix> getQuickFixes();

  Executor getCommandExecutor();

  interface Executor {
    String getPresentation();
  }
}
