/*
 * Contract for returning hierarchy root entities in some order, given a base query entity and a
 * viewing user, all non-null.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

public interface HierarchyRootsOrderProvider {
  public Iterable<Entity> getOrderedRootsIterable(@NotNull Iterable<Entity> roots, @NotNull Entity baseRequirementQuery, @NotNull Entity visibleForUser);
}
