/*
 * After the service locator finishes initializing, adds a fresh audit listener for
 * "IssueLinkPrototype" entities to the legacy events multiplexer.
 */
package jetbrains.charisma.links.persistent;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class IssueLinkPrototypeAuditServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("IssueLinkPrototype", new IssueLinkPrototypeAuditListener());
  }
}
