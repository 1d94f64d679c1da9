package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

/**
 * Stand-in for Hub (the JetBrains sign-in service, which cannot be had here): the beans ringConfig, ringApi,
 * ringDataStore, ringImporter, ringSecurity and ringUrls of an installation without Hub. Hub is not enabled,
 * so users sign in with local accounts and passwords and permissions are managed locally.
 */
public class HubNotConfigured implements RingConfig, RingAPI, RingDataStore, RingImporter, RingSecurity, RingUrls {

  public boolean isEnabled() {
    return false;
  }

  public boolean isBroken() {
    return false;
  }

  public boolean hasEmbeddedHub() {
    return false;
  }

  /**
   * No Hub service stands for this installation.
   */
  public String getYouTrackServiceId() {
    return null;
  }

  public RingAPI.ServiceDAO getServiceDAO() {
    throw new IllegalStateException("Hub is not configured");
  }

  public String getUserRingId(Entity user) {
    return null;
  }

  public String getGroupRingId(Entity group) {
    return null;
  }

  /**
   * Without Hub, a new user is a local account only.
   */
  public Entity importUser(Entity user) {
    return user;
  }

  /**
   * Nothing to wait for: the local permission management serves from the start.
   */
  public boolean isInitComplete() {
    return true;
  }

  public String getHubUserAvatarUrl(Entity user) {
    throw new IllegalStateException("Hub is not configured");
  }
}
