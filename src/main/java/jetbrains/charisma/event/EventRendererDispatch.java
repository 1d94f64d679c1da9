/*
 * Contract that picks the EventRenderer for a given Event.
 */
package jetbrains.charisma.event;

import jetbrains.youtrack.api.events.Event;

public interface EventRendererDispatch {
  EventRenderer findRenderer(Event event);
}
