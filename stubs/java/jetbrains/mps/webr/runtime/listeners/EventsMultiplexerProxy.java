// Stand-in for the webr page framework: the store's entity listeners of an entity type, as a bean
// ("eventsMultiplexerProxy") in front of EventsMultiplexerLegacy.
package jetbrains.mps.webr.runtime.listeners;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class EventsMultiplexerProxy {
  public void addListener(String entityType, EntityAdapter<Entity> listener) {
    EventsMultiplexerLegacy.getInstance().addListener(entityType, listener);
  }

  public void removeListener(String entityType, EntityAdapter<Entity> listener) {
    EventsMultiplexerLegacy.removeListenerSafe(entityType, listener);
  }
}
