/*
 * A part of the program that is started and stopped through start and stop.
 */
package jetbrains.youtrack.api.application;

public interface AppLifecycleListener {
  void start();

  void stop();
}
