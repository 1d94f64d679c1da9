/*
 * Collects deferred actions per user and runs them in the background every three seconds. Callers
 * queue actions with addAction or addActionBy, which store them under a lock together with the
 * request's bean container. A self-rescheduling job swaps out the whole map, then, for each user,
 * restores the captured container, sets that user as a temporary principal and runs the user's
 * actions in one transaction. The job then puts the thread's earlier container back.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public class UserUIActionsContainer {
  /**
   * Delay in milliseconds between job runs, 3 * 1000 = 3000.
   */
  private static final int USER_UI_ACTIONS_COMMIT_PERIOD = 3 * 1000;

  protected static Log log = LogFactory.getLog(UserUIActionsContainer.class);

  /**
   * Keyed by user; the pair holds the bean container captured on that user's first pending action
   * and the actions in the order they were added. The job replaces the whole map, so it must only
   * be read or swapped while holding syncObject.
   */
  @NotNull
  private Map<Entity, Pair<BeanContainer, List<_FunctionTypes._void_P0_E0>>> deferredActions = new HashMap<Entity, Pair<BeanContainer, List<_FunctionTypes._void_P0_E0>>>();
  @NotNull
  private final Object syncObject;

  protected final JobProcessor asyncJobProcessor;

  /**
   * Creating ExecuteActionsJob schedules it; no reference is kept because the job requeues itself
   * after every run.
   */
  public UserUIActionsContainer(final JobProcessor jobProcessor) {
    asyncJobProcessor = jobProcessor;
    syncObject = new Object();
    new ExecuteActionsJob();
  }

  /**
   * Queues the action for the user returned by the "currentUser" bean and throws
   * IllegalStateException when no user is logged in.
   */
  public void addAction(@NotNull final _FunctionTypes._void_P0_E0 action) {
    final Entity loggedInUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (EntityOperations.equals(loggedInUser, null)) {
      throw new IllegalStateException("loggedInUser == null");
    }
    addActionBy(loggedInUser, action);
  }

  /**
   * The container is taken from the calling thread before locking. If the user already has pending
   * actions, this container is ignored and the action joins the earlier list, so the whole batch
   * runs with the first container.
   */
  public void addActionBy(@NotNull final Entity user, @NotNull final _FunctionTypes._void_P0_E0 action) {
    final BeanContainer beanContainer = WebLocalScope.getContainer();
    synchronized (syncObject) {
      Pair<BeanContainer, List<_FunctionTypes._void_P0_E0>> actions = deferredActions.get(user);
      if (actions == null) {
        actions = new Pair<BeanContainer, List<_FunctionTypes._void_P0_E0>>(beanContainer, new ArrayList<_FunctionTypes._void_P0_E0>(4));
        deferredActions.put(user, actions);
      }
      actions.getSecond().add(action);
    }
  }

  private class ExecuteActionsJob extends Job {

    private ExecuteActionsJob() {
      queueThis();
    }

    protected void execute() throws Throwable {
      try {
        Map<Entity, Pair<BeanContainer, List<_FunctionTypes._void_P0_E0>>> actions;
        // Swapping the map under the lock lets new actions go into a fresh map for the next run,
        // while this batch runs without holding the lock.
        synchronized (syncObject) {
          actions = deferredActions;
          deferredActions = new HashMap<Entity, Pair<BeanContainer, List<_FunctionTypes._void_P0_E0>>>();
        }
        if (!actions.isEmpty()) {
          if (log.isDebugEnabled()) {
            log.debug("Processing user UI actions for " + actions.size() + " users...");
          }

          // The thread's current container, possibly null, is saved so it can be put back after
          // all users are processed.
          final BeanContainer oldContainer = WebLocalScope.getContainerDontCreate();
          try {
            for (final Entity user : actions.keySet()) {
              final Pair<BeanContainer, List<_FunctionTypes._void_P0_E0>> userActions = actions.get(user);
              final BeanContainer container = userActions.getFirst();
              WebLocalScope.setLocalBeanContainer(container);
              try {
                // All of one user's actions run in a single transaction; a Throwable from one
                // action skips that user's remaining actions, is logged as a warning, and
                // processing moves on to the next user.
                _Txn.run(new _FunctionTypes._void_P0_E0() {
                  public void invoke() {
                    // The temporary principal is always unset in finally, so the next user's batch
                    // does not run with this user's identity.
                    try {
                      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
                      for (final _FunctionTypes._void_P0_E0 action : userActions.getSecond()) {
                        action.invoke();
                      }
                    } finally {
                      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
                    }
                  }
                });
              } catch (Throwable t) {
                if (log.isWarnEnabled()) {
                  log.warn("Failed to execute user UI action", t);
                }
              } finally {
                // Clearing the container after each user keeps one user's container from leaking
                // into the next iteration.
                WebLocalScope.removeLocalBeanContainer();
              }
            }
          } finally {
            if (oldContainer != null) {
              WebLocalScope.setLocalBeanContainer(oldContainer);
            } else {
              WebLocalScope.removeLocalBeanContainer();
            }
          }
        }
      } finally {
        // Requeueing in finally keeps the job running every 3000 ms even when processing throws.
        queueThis();
      }
    }

    private void queueThis() {
      asyncJobProcessor.queueIn(this, USER_UI_ACTIONS_COMMIT_PERIOD);
    }
  }
}
