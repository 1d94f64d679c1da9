package jetbrains.youtrack.api.ring;

/**
 * Bean "ringConfig": whether users sign in through Hub (the sign-in service) instead of local accounts.
 */
public interface RingConfig {
  boolean isEnabled();

  /**
   * Hub is configured but cannot be reached.
   */
  boolean isBroken();

  boolean hasEmbeddedHub();

  String getYouTrackServiceId();
}
