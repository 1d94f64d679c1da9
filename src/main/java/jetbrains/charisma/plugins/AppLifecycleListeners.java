/*
 * Starts a list of application lifecycle listeners so that each listener's declared dependencies
 * start before it, and later stops the ones it started. start runs a depth-first visit of each
 * list entry in its own transaction. The entered and processed sets last for the whole start pass,
 * so a listener reached both directly and as a dependency starts once. Every listener visit
 * reaches goes into inited, which is what stop walks; stop gives each listener its own transaction
 * and logs any failure instead of aborting.
 */
package jetbrains.charisma.plugins;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.application.AppLifecycleListener;
import jetbrains.youtrack.api.application.AppLifecycleListenerWithDeps;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppLifecycleListeners {
  protected static Log log = LogFactory.getLog(AppLifecycleListeners.class);

  /**
   * Filled by visit just before listener.start(), so a listener whose start throws is still
   * stopped later.
   */
  private Set<AppLifecycleListener> inited = SetSequence.fromSet(new HashSet<AppLifecycleListener>());
  private List<AppLifecycleListener> myListeners;
  
  public void start() {
    final Set<AppLifecycleListener> entered = SetSequence.fromSet(new HashSet<AppLifecycleListener>());
    final Set<AppLifecycleListener> processed = SetSequence.fromSet(new HashSet<AppLifecycleListener>());

    for (final AppLifecycleListener l : ListSequence.fromList(getListeners())) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          visit(l, entered, processed);
        }
      });
    }
  }

  public void stop() {
    // inited is a HashSet, so stop order need not follow start order.
    for (final AppLifecycleListener listener : SetSequence.fromSet(inited)) {
      try {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            listener.stop();
          }
        });
      } catch (Throwable e) {
        if (log.isErrorEnabled()) {
          log.error("Failed to stop app lifecycle listener " + listener.getClass().getName(), e);
        }
      }
    }
  }

  // Starts the listener after its dependencies (depth-first), failing on cycles
  private void visit(AppLifecycleListener listener, Set<AppLifecycleListener> entered, Set<AppLifecycleListener> processed) {
    if (SetSequence.fromSet(processed).contains(listener)) {
      return;
    }

    // A listener that was entered but not processed is on the current dependency path, e.g. A
    // depends on B and B depends on A.
    if (SetSequence.fromSet(entered).contains(listener)) {
      throw new IllegalStateException("Dependency cycle detected for listener " + listener.getClass().getSimpleName());
    }
    entered.add(listener);

    if (listener instanceof AppLifecycleListenerWithDeps) {
      for (AppLifecycleListener dep : ((AppLifecycleListenerWithDeps)listener).getDependencies()) {
        visit(dep, entered, processed);
      }
    }

    if (log.isInfoEnabled()) {
      log.info("Start " + listener.getClass().getSimpleName());
    }
    inited.add(listener);
    listener.start();

    processed.add(listener);
  }

  public List<AppLifecycleListener> getListeners() {
    return myListeners;
  }

  public void setListeners(List<AppLifecycleListener> value) {
    myListeners = value;
  }

}
