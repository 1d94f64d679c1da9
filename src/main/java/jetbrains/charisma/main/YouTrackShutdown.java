/*
 * Shuts the application down in stages and records each one in the application state holder:
 * SHUTTING_DOWN, then APP_LIFECYCLE_STOP, then SHUT_DOWN. It returns at once when the service
 * locator is not initialized, because every step needs its beans.
 */
package jetbrains.charisma.main;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import jetbrains.charisma.plugins.AppLifecycleListeners;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YouTrackShutdown {
  protected static Log log = LogFactory.getLog(YouTrackShutdown.class);

  public static void shutdown() {
    if (!ServiceLocator.isInited()) {
      return;
    }
    // Lifecycle listeners are stopped only if the application got past the hub integration start.
    final boolean appLifecycleListenersInited = ((ApplicationStateHolder) ServiceLocator.getBean("applicationStateHolder")).get().isLaterThan(ApplicationState.HUB_INTEGRATION_STARTED);
    ((ApplicationStateHolder) ServiceLocator.getBean("applicationStateHolder")).set(ApplicationState.SHUTTING_DOWN);

    if (appLifecycleListenersInited) {
      if (log.isInfoEnabled()) {
        log.info("Stopping appLifecycleListeners");
      }
      ((AppLifecycleListeners) ServiceLocator.getBean("appLifecycleListeners")).stop();
    } else if (log.isInfoEnabled()) {
      log.info("App lifecycle listeners have not been initialized. Skipping their stop.");
    }
    ((ApplicationStateHolder) ServiceLocator.getBean("applicationStateHolder")).set(ApplicationState.APP_LIFECYCLE_STOP);
    // Introspector.flushCaches empties the JavaBeans introspection cache for all classes.
    Introspector.flushCaches();
    try {
      // The no-argument ResourceBundle.clearCache is called through reflection. A
      // ReflectiveOperationException is logged, and shutdown still goes on to SHUT_DOWN.
      Method clearCache = ResourceBundle.class.getMethod("clearCache");
      clearCache.invoke(YouTrackShutdown.class.getClassLoader());
    } catch (ReflectiveOperationException e) {
      if (log.isErrorEnabled()) {
        log.error("Can't invoke ResourceBundle.clearCache.", e);
      }
    }

    ((ApplicationStateHolder) ServiceLocator.getBean("applicationStateHolder")).set(ApplicationState.SHUT_DOWN);
  }
}
