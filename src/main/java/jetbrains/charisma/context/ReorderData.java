/*
 * Context data holding the ids of a moved entity and an optional leading entity. The create
 * factory converts entities to ids and maps a missing leading entity to a null id; moved must not
 * be null.
 */
package jetbrains.charisma.context;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReorderData implements ContextData {

  @Nullable
  public final EntityId leading;

  @NotNull
  public final EntityId moved;

  public ReorderData(EntityId leading, EntityId moved) {
    this.leading = leading;
    this.moved = moved;
  }

  public static ReorderData create(@Nullable Entity leading, @NotNull Entity moved) {
    return new ReorderData(EntityOperations.equals(leading, null) ? null : leading.getId(), moved.getId());
  }
}
