/*
 * A lifecycle listener that also names, through getDependencies, the listeners it depends on.
 */
package jetbrains.youtrack.api.application;

public interface AppLifecycleListenerWithDeps extends AppLifecycleListener {
  Iterable<AppLifecycleListener> getDependencies();
}
