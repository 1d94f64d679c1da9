/*
 * Accumulates the events of one flushed transaction: the author, the change tracker and the
 * timestamp fixed when the flush began, the events created per target entity, and the events
 * removed. Change handlers fill it, and the event producer reads it through getState and
 * getRemovedEvents.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InMemoryTransactionEventsData {

  private final @Nullable
  Entity author;
  private final @NotNull
  TransientChangesTracker changesTracker;
  private final long timestamp;

  /**
   * LinkedHashMap keeps targets in the order their first event was added.
   */
  private final Map<Entity, EventExecutionData> state;
  /**
   * A set, so an event removed twice is stored once.
   */
  private final Set<Entity> removedEvents;

  public InMemoryTransactionEventsData(@Nullable Entity author, @NotNull TransientChangesTracker changesTracker, long timestamp) {
    this.state = new LinkedHashMap<Entity, EventExecutionData>();
    this.removedEvents = new HashSetDecorator<Entity>();
    this.author = author;
    this.changesTracker = changesTracker;
    this.timestamp = timestamp;
  }

  @Nullable
  public Entity getAuthor() {
    return author;
  }

  @NotNull
  public TransientChangesTracker getChangesTracker() {
    return changesTracker;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * A null target is ignored. The issue is taken only from the first call for a target: adding for
   * target T with issue A and then with issue B keeps A, and both pairs go to T's list.
   */
  public void addCreatedEvent(InMemoryEventType type, Entity issue, Entity target, Entity event) {
    if (!EntityOperations.equals(target, null)) {
      EventExecutionData data = state.get(target);
      if (data == null) {
        data = new EventExecutionData(target, issue);
        state.put(target, data);
      }
      data.events.add(new Pair<InMemoryEventType, Entity>(type, event));
    }
  }

  public void addRemovedEvent(final Entity event) {
    removedEvents.add(event);
  }

  /**
   * Returns the live map, so changes made by callers affect this object.
   */
  public Map<Entity, EventExecutionData> getState() {
    return state;
  }

  public Collection<Entity> getRemovedEvents() {
    return removedEvents;
  }
}
