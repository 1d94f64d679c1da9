/*
 * Contract for importing an add event on an issue, with its creation time.
 */
package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;

public interface EventImporter {
  void importAddEvent(Entity issue, Entity fromId, Entity newFrom, long created);
}
