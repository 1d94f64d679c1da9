/*
 * Declares one callback that resets the sort order for a group entity.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.entitystore.Entity;

public interface SortOrderReseter {
  public void resetSortOrder(Entity group);
}
