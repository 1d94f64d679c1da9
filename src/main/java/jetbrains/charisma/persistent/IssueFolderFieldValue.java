/*
 * Gives access to the folder entity associated with an implementing value.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface IssueFolderFieldValue {
  Entity getFolder();
}
