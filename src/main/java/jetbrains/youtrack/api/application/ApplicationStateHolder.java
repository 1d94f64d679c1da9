/*
 * Keeps the program's current ApplicationState. set logs the change, stores the new state, then
 * calls every listener in list order on the caller's thread. The volatile field lets get on any
 * thread see the latest stored state.
 */
package jetbrains.youtrack.api.application;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplicationStateHolder {
  protected static Log log = LogFactory.getLog(ApplicationStateHolder.class);

  private volatile ApplicationState state = ApplicationState.NOT_INITIALIZED;
  private List<ApplicationStateListener> listeners = new ArrayList<ApplicationStateListener>();

  public void setListeners(List<ApplicationStateListener> listeners) {
    this.listeners = listeners;
  }

  public ApplicationState get() {
    return state;
  }

  public void set(ApplicationState newState) {
    if (log.isInfoEnabled()) {
      log.info("Application state: " + state + " -> " + newState);
    }
    // The state is stored before the listeners run, so a listener calling get sees the new state.
    state = newState;
    for (ApplicationStateListener listener : listeners) {
      listener.changed(newState);
    }
  }
}
