package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * Supplies issue actions for a given set of projects.
 */
public interface IssueActionsProvider {
  Iterable<IssueAction> getActions(Iterable<Entity> projects);
}
