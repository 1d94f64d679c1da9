package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

/**
 * Bean "ringDataStore": the Hub ids of local users and groups (null for those Hub does not know).
 */
public interface RingDataStore {
  String getUserRingId(Entity user);

  String getGroupRingId(Entity group);
}
