/*
 * After the service locator finishes initialising, registers a TrustStoragesListener for
 * TrustStorage entity events through the legacy events multiplexer.
 */
package jetbrains.charisma.maintenance;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class InitTrustStorageListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("TrustStorage", new TrustStoragesListener());
  }
}
