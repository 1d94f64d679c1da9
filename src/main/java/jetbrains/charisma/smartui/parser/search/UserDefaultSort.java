/*
 * Declares a per-user boolean that says whether to sort by relevance, read and written by user.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;

public interface UserDefaultSort {

    boolean isRelevance(Entity user);

    void setSortingByRelevance(Entity user, boolean isSortingByRelevance);

}
