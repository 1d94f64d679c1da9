/*
 * Suggests user entities for a text prefix within the given projects.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface RelevantUserService {
  Iterable<Entity> suggestUsers(String prefix, Iterable<Entity> projects);
}
