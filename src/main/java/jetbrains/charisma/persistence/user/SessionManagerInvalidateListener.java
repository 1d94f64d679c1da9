/*
 * Keeps login sessions in line with user records by invalidating them asynchronously through the
 * "sessionManager" bean. A user's session is invalidated when their banned state changes or when
 * the user is removed. The listener is registered in the constructor, so each new instance adds
 * another listener.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.charisma.maintenance.SessionManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;

public class SessionManagerInvalidateListener {
  public SessionManagerInvalidateListener() {
    addListeners();
  }


  private void addListeners() {

    EventsMultiplexerLegacy.getInstance().addListener("User", new EntityAdapter<Entity>() {
      @Override
      public void updatedSyncAfterConstraints(Entity old, Entity current) {
        // Compares against the old state so that only updates which change the banned flag end the
        // session; other profile edits leave it open.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(old, "User")).bannedHasChanges(old)) {
          ((SessionManager) ServiceLocator.getBean("sessionManager")).asyncInvalidateSession(current);
        }
      }

      @Override
      public void removedAsync(Entity removed) {
        ((SessionManager) ServiceLocator.getBean("sessionManager")).asyncInvalidateSession(removed);
      }
    });

  }
}
