/*
 * Declares user-group maintenance operations: merging one group into another, deleting a group
 * with a named successor, checking usages, prefix searching, and finding the group most related to
 * a user.
 */
package jetbrains.charisma.service;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserGroupService {
  void merge(@NotNull Entity target, @NotNull Entity source);

  void deleteWithSuccessor(@NotNull Entity userGroup, @NotNull Entity successor);

  boolean hasUsages(Entity successor);

  Iterable<Entity> filterGroupsInPrefixTrees(@NotNull String query);

  Entity getMostRelatedGroup(@Nullable Entity user, Entity userGroup);
}
