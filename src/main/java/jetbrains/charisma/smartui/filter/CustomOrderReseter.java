package jetbrains.charisma.smartui.filter;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.exodus.entitystore.Entity;

/**
 * Forgets the order that users gave the issues of a folder by hand (bean sortOrderReseter).
 */
public class CustomOrderReseter implements SortOrderReseter {
  public void resetSortOrder(Entity group) {
    IssueFolderUtil.getOrderedIssuesProvider(group).resetOrder();
  }
}
