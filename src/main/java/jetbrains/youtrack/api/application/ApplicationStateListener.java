/*
 * Told of each new ApplicationState after ApplicationStateHolder has stored it.
 */
package jetbrains.youtrack.api.application;

public interface ApplicationStateListener {
  void changed(ApplicationState newState);
}
