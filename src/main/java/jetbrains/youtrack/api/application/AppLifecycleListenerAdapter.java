package jetbrains.youtrack.api.application;

/**
 * A lifecycle listener that does nothing at start or stop, unless a subclass says otherwise.
 */
public abstract class AppLifecycleListenerAdapter implements AppLifecycleListener {
  public void start() {
  }

  public void stop() {
  }
}
