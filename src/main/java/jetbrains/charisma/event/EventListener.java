/*
 * Callback interface that receives an Event through onEvent.
 */
package jetbrains.charisma.event;

import jetbrains.youtrack.api.events.Event;

public interface EventListener {
  void onEvent(Event event);
}
