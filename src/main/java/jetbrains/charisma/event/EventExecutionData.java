/*
 * Groups the events recorded against one target entity with its issue; the events list is filled
 * by InMemoryTransactionEventsData in the order they are added.
 */
package jetbrains.charisma.event;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.entitystore.Entity;

public class EventExecutionData {

  public final Entity target;
  public final Entity issue;
  public final List<Pair<InMemoryEventType, Entity>> events = new ArrayList<Pair<InMemoryEventType, Entity>>();

  public EventExecutionData(final Entity target, final Entity issue) {
    this.target = target;
    this.issue = issue;
  }
}
