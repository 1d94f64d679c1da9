package jetbrains.youtrack.api.application;

/**
 * The phases the program goes through, in their order.
 */
public enum ApplicationState {
  NOT_INITIALIZED,
  UNIQUE_INDEXES_INITIALIZED,
  PREFIX_TREES_INITIALIZED,
  HUB_INTEGRATION_STARTED,
  STARTED,
  SHUTTING_DOWN,
  APP_LIFECYCLE_STOP,
  SHUT_DOWN;

  public boolean isLaterThan(ApplicationState other) {
    return compareTo(other) > 0;
  }
}
