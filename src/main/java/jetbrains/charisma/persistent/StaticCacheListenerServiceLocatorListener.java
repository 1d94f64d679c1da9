/*
 * After service locator initialisation, subscribes to Project updates through the legacy events
 * multiplexer. It empties the whole issue id cache when a project's short name changes, because
 * every cached key begins with a project short name.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class StaticCacheListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public StaticCacheListenerServiceLocatorListener() {
  }

  @Override
  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("Project", new EntityAdapter<Entity>() {
      @Override
      public void updatedSync(Entity old, Entity current) {
        // Only a shortName change clears the cache; other project edits leave it intact.
        if (EntityOperations.hasChanges(((TransientEntity) old), "shortName")) {
          ((IssueIdCache) ServiceLocator.getBean("issueIdCache")).clear();
        }
      }
    });
  }
}
