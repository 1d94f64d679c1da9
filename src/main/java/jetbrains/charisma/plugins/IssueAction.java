package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * A named command on an issue, with applicability check and execution.
 */
public interface IssueAction {
  String getName();

  String getCommand();

  String getDescription();

  void execute(Entity issue);

  boolean isApplicable(Entity issue);
}
