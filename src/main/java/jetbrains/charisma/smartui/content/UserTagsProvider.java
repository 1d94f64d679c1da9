/*
 * Declares lookup of a user's tag entities by prefix and relevance ordering of given tags within a
 * project.
 */
package jetbrains.charisma.smartui.content;

import jetbrains.exodus.entitystore.Entity;

public interface UserTagsProvider {
    Iterable<Entity> findTagsInPrefixTree(Entity user, String prefix);

    Iterable<Entity> sortByRelevance(Entity project, Iterable<Entity> base, Entity user);
}
