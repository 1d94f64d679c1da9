package jetbrains.charisma.event;

import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;

public interface EventRenderer {

  boolean guard(Event event);

  String render(Event event);

  /**
   * Returns category of events this renderer handles
   */
  EventCategory getCategory();
}
