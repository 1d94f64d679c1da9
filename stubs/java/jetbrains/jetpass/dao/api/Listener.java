// Stand-in for the Hub (sign-in service) client API: listener of changes of Hub items.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.event.Event;

public interface Listener {
  void added(Event event);

  void updated(Event event);

  void removed(Event event);
}
