/*
 * Reacts to lifecycle events of issue link prototype entities. It keeps the Issue model's
 * associations, the link associations cache and the security log in step with each prototype. On
 * creation it registers the association, then logs and refreshes the cache. On update it logs only
 * when the entity has changes, and always refreshes. Removal is split across two callbacks. The
 * after-constraints step logs, clears existing issue links through the service bean, and
 * unregisters the association. The later removedSync step refreshes the cache.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssueLinkPrototypeAuditListener extends EntityAdapter<Entity> {
  private static final Log securityLog = LogFactory.getLog("security");

  public void addedSync(Entity added) {
    IssueLinkPrototypeRegisterUtil.registerPrototype(added);
    securityLog.info("issue link prototype " + ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(added, "IssueLinkPrototype")).getNameWithIdAndRoles(added) + " created");
    ((LinkAssociationsCache)ServiceLocator.getBean("linkAssociationsCache")).refresh();
    super.addedSync(added);
  }

  public void updatedSync(Entity old, Entity current) {
    // Passing an empty exclusion array means any changed property counts as a change.
    if (EntityOperations.hasChangesExcepting(((TransientEntity)old), new String[]{})) {
      securityLog.info("issue link prototype " + ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(old, "IssueLinkPrototype")).getNameWithIdAndRoles(old) + " changed to " + ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(current, "IssueLinkPrototype")).getNameWithIdAndRoles(current));
    }
    ((LinkAssociationsCache)ServiceLocator.getBean("linkAssociationsCache")).refresh();
    super.updatedAsync(old, current);
  }

  public void removedSyncAfterConstraints(Entity removed) {
    securityLog.info("issue link prototype " + ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(removed, "IssueLinkPrototype")).getNameWithIdAndRoles(removed) + " removed");
    super.removedSyncBeforeFlush(removed);
    ((IssueLinkPrototypeService)ServiceLocator.getBean("issueLinkPrototypeService")).clearIssueLinks(removed);
    IssueLinkPrototypeRegisterUtil.unRegisterPrototype(removed);
  }

  public void removedSync(Entity removed) {
    ((LinkAssociationsCache)ServiceLocator.getBean("linkAssociationsCache")).refresh();
    super.removedSync(removed);
  }
}
