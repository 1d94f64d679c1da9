package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

/**
 * Bean "ringUrls": addresses of Hub pages and resources.
 */
public interface RingUrls {
  String getHubUserAvatarUrl(Entity user);
}
