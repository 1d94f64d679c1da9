/*
 * Supplies issue counts for issue folders. A count is returned at once when a rough count is
 * ready; otherwise the folder is queued for later recounting by update. A four-state machine
 * drives the timer: requests and update results move the state, and only executeCommand actually
 * starts or stops the timer. requestCount and update both synchronize on this object while
 * touching the queue and the query cache.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.ContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.Period;

public class FolderCounts {
  protected static Log log = LogFactory.getLog(FolderCounts.class);
  public TimerControlledObject timer;
  /**
   * Folders still awaiting a count. requestCount adds to it, and update removes folders once
   * counted or once gone.
   */
  public HashSetDecorator<Entity> processing = new HashSetDecorator<Entity>();
  /**
   * Holds issue queries whose rough count was not ready yet, so a later update reuses the same
   * query instead of building a new one.
   */
  private Map<Entity, Iterable<Entity>> issuesByFolder = MapSequence.fromMap(new HashMap<Entity, Iterable<Entity>>());
  private FolderCounts.State state;

  public FolderCounts(TimerControlledObject timer) {
    this.timer = timer;
    state = FolderCounts.State.STARTED;
  }

  /**
   * A roughCount of -1 means the count is not known yet. In that case the folder is queued and "?"
   * is returned; a count of 12 returns "12".
   */
  public String count(Entity folder) {
    int c = QueryOperations.<Entity>roughCount(IssueFolderUtil.getOrderedIssuesProvider(folder).getIssues(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), ((ContextFactory) ServiceLocator.getBean("contextFactory")).createContext(), false));
    if (c == -1) {
      requestCount(folder);
    }
    return c != -1 ? String.valueOf(c) : "?";
  }

  public String requestCount(Entity folder) {
    // A new, unflushed folder is never queued; only a warning with a stack trace is logged.
    if (!EntityOperations.isNew(folder)) {
      synchronized (this) {
        processing.add(folder);
        countRequested(folder);
      }
    } else {
      if (log.isWarnEnabled()) {
        log.warn("Count for unflushed WatchFolder requested", new Throwable());
      }
    }
    return "?";
  }

  /**
   * Counted folders are written into processedFolders and leave both the queue and the cache.
   * Folders still at -1 stay queued for the next call. Null or removed folders are dropped without
   * a count.
   */
  public void update(Map<Entity, Integer> processedFolders) {
    synchronized (this) {
      Set<Entity> removed = SetSequence.fromSet(new HashSet<Entity>());
      for (Entity folder : SetSequence.fromSet(processing)) {
        int c = -1;
        if (!EntityOperations.equals(folder, null) && !EntityOperations.isRemoved(folder)) {
          Iterable<Entity> issues = (Iterable<Entity>) MapSequence.fromMap(issuesByFolder).get(folder);
          boolean canCache = false;
          if (issues == null) {
            canCache = true;
            issues = IssueFolderUtil.getOrderedIssuesProvider(folder).getIssues(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), ((ContextFactory) ServiceLocator.getBean("contextFactory")).createContext(), false);
          }
          c = QueryOperations.<Entity>roughCount(issues);
          if (c == -1 && canCache) {
            MapSequence.fromMap(issuesByFolder).put(folder, issues);
          }
        } else {
          SetSequence.fromSet(removed).addElement(folder);
        }
        if (c != -1)
          processedFolders.put(folder, c);
      }
      // Any keys already in the caller's map are also taken off the queue.
      processing.removeAll(processedFolders.keySet());
      processing.removeAll(removed);

      for (Entity folder : MapSequence.fromMap(processedFolders).keySet()) {
        MapSequence.fromMap(issuesByFolder).removeKey(folder);
      }
      updateFinished();
    }
  }

  /**
   * A request only affects the timer in STOPPED, where it moves to STARTING so the next
   * executeCommand starts the timer.
   */
  public void countRequested(Entity folder) {
    switch (state) {
      case STOPPED:
        processing.add(folder);
        state = FolderCounts.State.STARTING;
    }
  }

  /**
   * Moves from STARTED to STOPPING only once the queue is empty.
   */
  public void updateFinished() {
    switch (state) {
      case STARTED:
        if (processing.isEmpty()) {
          state = FolderCounts.State.STOPPING;
        }
    }
  }

  /**
   * Applies a pending transition. STOPPING stops the timer and becomes STOPPED; STARTING starts it
   * with a five-second Period and becomes STARTED. STARTED and STOPPED leave both timer and state
   * unchanged.
   */
  public void executeCommand() {
    switch (state) {
      case STOPPING:
        timer.stop();
        state = FolderCounts.State.STOPPED;
        break;
      case STARTING:
        timer.start(Period.seconds(5));
        state = FolderCounts.State.STARTED;
        break;
    }
  }

  public boolean isInState(FolderCounts.State state) {
    if (this.state == state) {
      return true;
    }
    return false;
  }

  public FolderCounts.State _state() {
    return state;
  }

  /**
   * States cycle STARTED → STOPPING → STOPPED → STARTING → STARTED, and a new instance begins in
   * STARTED.
   */
  public static enum State {
    STARTED,
    STOPPING,
    STOPPED,
    STARTING;
  }
}
