/*
 * Callback contract for group merges, group deletions with a replacement, and a check whether a
 * group is still in use.
 */
package jetbrains.charisma.persistence.security;

import jetbrains.exodus.entitystore.Entity;

public interface UserGroupMergeHandler {

    void groupMerged(Entity from, Entity into);

    void groupDeleted(Entity deleted, Entity deleteReplacement);

    boolean hasUsages(Entity group);
}
