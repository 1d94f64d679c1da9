/*
 * Callback given a source entity and the copy made from it.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface IssueCopyHandler {
  void handle(Entity source, Entity copy);
}
