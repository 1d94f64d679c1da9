/*
 * Handlers are registered by their getTypeName and called for each flushed change to an entity of
 * that type; origin may be null.
 */
package jetbrains.charisma.event;

import jetbrains.exodus.database.TransientEntityChange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChangeHandler {
  void handle(@NotNull TransientEntityChange change, @NotNull InMemoryTransactionEventsData dataContainer, @Nullable EventMarker origin);

  String getTypeName();
}
