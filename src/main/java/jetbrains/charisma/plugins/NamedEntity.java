/*
 * Pairs an entity with a display name and orders instances by that name.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

public class NamedEntity<T extends Entity> implements Comparable<NamedEntity>{
  @NotNull
  public final T entity;
  @NotNull
  public final String name;

  public NamedEntity(@NotNull final T entity, @NotNull final String name) {
    this.entity = entity;
    this.name = name;
  }

  /**
   * Uses String.compareTo, so ordering is case-sensitive by character code and "B" sorts before
   * "a".
   */
  public int compareTo(NamedEntity other) {
    return name.compareTo(other.name);
  }
}
