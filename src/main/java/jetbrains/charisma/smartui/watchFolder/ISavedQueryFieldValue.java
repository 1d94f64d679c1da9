/*
 * Declares one accessor returning a saved-query entity.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;

public interface ISavedQueryFieldValue {
  Entity getSavedQuery();
}
