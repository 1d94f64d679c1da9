/*
 * Callback that acts on a source issue entity and a target issue entity together.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface IssueCopyHandlers {
  void handle(Entity sourceIssue, Entity targetIssue);
}
