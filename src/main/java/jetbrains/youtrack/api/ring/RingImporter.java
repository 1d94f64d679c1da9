package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

/**
 * Bean "ringImporter": brings a new local user together with its Hub account.
 */
public interface RingImporter {
  Entity importUser(Entity user);
}
