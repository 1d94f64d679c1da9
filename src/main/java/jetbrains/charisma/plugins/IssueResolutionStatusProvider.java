/*
 * Decides whether a given issue entity counts as resolved.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface IssueResolutionStatusProvider {
  boolean isResolved(Entity issue);
}
