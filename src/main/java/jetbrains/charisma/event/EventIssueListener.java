/*
 * Collects events per thread while a transient session flushes, then passes them to the optional
 * event producer. Before constraints run, it creates an InMemoryTransactionEventsData for the
 * thread and dispatches each tracked change to the handler registered for the changed entity's
 * type, issue changes first. After the flush, the collected data goes to the producer unless the
 * current event marker is the systemApplyEventMarker bean. Sessions, data, markers and ignore
 * flags are held in ThreadLocals so flushes on different threads never share them. The frozen
 * timestamp is a plain field, so it applies to every thread using this instance.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.database.TransientChangesTrackerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.context.ContextProvider;
import jetbrains.charisma.context.StatefulContext;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventIssueListener implements IEventIssueListener {
  private final ThreadLocal<TransientStoreSession> threadCurrentSession = new ThreadLocal<TransientStoreSession>();
  private final ThreadLocal<InMemoryTransactionEventsData> threadCurrentData = new ThreadLocal<InMemoryTransactionEventsData>();

  private final ThreadLocal<EventMarker> threadCurrentEventMarker = new ThreadLocal<EventMarker>();

  /**
   * Identity sentinel: a thread counts as ignored only when its ThreadLocal holds this exact
   * object.
   */
  private static final Object IGNORE_FLAG = new Object();

  private final ThreadLocal<Object> ignoreThreads = new ThreadLocal<Object>();

  /**
   * Keyed by entity type name; a change whose type has no entry is skipped.
   */
  private Map<String, ChangeHandler> handlers = MapSequence.fromMap(new HashMap<String, ChangeHandler>());

  /**
   * Null means getCurrentTime uses the wall clock.
   */
  private Long frozenTimestamp = null;

  private final EventProducerManager manager;

  public EventIssueListener(EventProducerManager manager) {
    this.manager = manager;
  }

  /**
   * Adds to the existing map without clearing it; a later handler with the same type name replaces
   * the earlier one.
   */
  public void setChangeHandlers(List<ChangeHandler> handlers) {
    for (ChangeHandler handler : ListSequence.fromList(handlers)) {
      MapSequence.fromMap(this.handlers).put(handler.getTypeName(), handler);
    }
  }

  public Iterable<ChangeHandler> getChangeHandlers() {
    return MapSequence.fromMap(this.handlers).values();
  }

  public Iterable<String> getHandledPersistentClasses() {
    return MapSequence.fromMap(this.handlers).keySet();
  }

  /**
   * Rejects duplicate marker ids on the first repeat, e.g. ids 1, 2, 1 throw when the second 1 is
   * reached.
   */
  public void setEventMarkers(Iterable<EventMarker> markers) throws IllegalArgumentException {
    Set<Byte> ids = SetSequence.fromSet(new HashSet<Byte>());
    for (EventMarker marker : Sequence.fromIterable(markers)) {
      byte id = marker.getId();
      if (SetSequence.fromSet(ids).contains(id)) {
        throw new IllegalArgumentException("Event origins have not unique identificators, repeating value " + id);
      }
      SetSequence.fromSet(ids).addElement(id);
    }
  }

  public void flushed(@NotNull TransientStoreSession session, final @Nullable Set<TransientEntityChange> changes) {
    try {
      EventProducer producer = manager.getProducer();
      if (producer != null) {
        final InMemoryTransactionEventsData data = threadCurrentData.get();
        // The marker is compared by identity with the bean, so changes made under that marker are
        // collected but never produced; a missing data object means no flush was prepared on this
        // thread.
        if (data != null && getCurrentMarkerAdded() != (EventMarker) ServiceLocator.getBean("systemApplyEventMarker")) {
          // asType passes null when the context is not a StatefulContext.
          producer.produce(data, asType(ContextProvider.getContext(), StatefulContext.class));
        }
      }
    } finally {
      // Removing in finally discards the data even if the producer is absent or throws, so the
      // next transaction on this thread starts empty.
      threadCurrentData.remove();
    }
  }

  public void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, final @Nullable Set<TransientEntityChange> changes) {
    if (isEventDisabled()) {
      return;
    }
    // Guards against handling the same session twice on one thread; the flag is cleared in
    // beforeFlushAfterConstraints, afterConstraintsFail, or the catch below.
    if (threadCurrentSession.get() == session) {
      return;
    }
    try {
      threadCurrentSession.set(session);
      TransientChangesTrackerImpl changesTracker = (TransientChangesTrackerImpl) DnqUtils.getCurrentTransientSession().getTransientChangesTracker();
      final long timestamp = getCurrentTime();
      Entity author = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
      final InMemoryTransactionEventsData data = new InMemoryTransactionEventsData(author, changesTracker, timestamp);
      threadCurrentData.set(data);
      // May be null when no caller set a marker; handlers receive it as is.
      final EventMarker marker = threadCurrentEventMarker.get();

      // issue changes are split off and handled before all other changes
      Set<TransientEntityChange> nonIssueChanges = changesTracker.getChangesDescription();
      // Removing through the iterator leaves only non-issue changes in nonIssueChanges, so every
      // change is handled exactly once.
      Iterator<TransientEntityChange> itr = nonIssueChanges.iterator();
      List<TransientEntityChange> issueChanges = new ArrayList<TransientEntityChange>();
      while (itr.hasNext()) {
        TransientEntityChange change = itr.next();
        if ("Issue".equals(change.getTransientEntity().getType())) {
          itr.remove();
          issueChanges.add(change);
        }
      }

      for (TransientEntityChange change : ListSequence.fromList(issueChanges)) {
        ChangeHandler handler = MapSequence.fromMap(handlers).get(change.getTransientEntity().getType());
        if (handler != null) {
          handler.handle(change, data, marker);
        }
      }
      for (TransientEntityChange change : SetSequence.fromSet(nonIssueChanges)) {
        ChangeHandler handler = MapSequence.fromMap(handlers).get(change.getTransientEntity().getType());
        if (handler != null) {
          handler.handle(change, data, marker);
        }
      }

    } catch (RuntimeException exception) {
      threadCurrentSession.remove();
      throw exception;
    }

  }


  public void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
    threadCurrentSession.remove();
  }

  /**
   * Drops both the guard and the collected data, so a later flushed call on this thread finds no
   * data and produces nothing.
   */
  public void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> violations) {
    threadCurrentSession.remove();
    threadCurrentData.remove();
  }

  private boolean isEventDisabled() {
    return isIgnoreThread();
  }

  private boolean isIgnoreThread() {
    return ignoreThreads.get() == IGNORE_FLAG;
  }

  public void addIgnoreThread() {
    this.ignoreThreads.set(IGNORE_FLAG);
  }

  public void removeIgnoreThread() {
    this.ignoreThreads.remove();
  }

  public ChangeHandler getHandler(Entity entity) {
    return MapSequence.fromMap(handlers).get(entity.getType());
  }

  public void addCurrentEventMarker(EventMarker marker) {
    threadCurrentEventMarker.set(marker);
  }

  public void removeCurrentEventMarker() {
    threadCurrentEventMarker.remove();
  }

  public EventMarker getCurrentMarkerAdded() {
    return threadCurrentEventMarker.get();
  }

  public long getCurrentTime() {
    return frozenTimestamp == null ? System.currentTimeMillis() : frozenTimestamp;
  }

  /**
   * Opens a transient session only if none exists and commits or aborts only that one. With
   * strictOrder, a last event at 1000 and time 900, it throws and the frozen time stays unchanged.
   */
  public void freezeTime(final long time, final boolean strictOrder) {
    boolean hadNoSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession();
    boolean wasException = true;
    try {
      EventMergeProvider merger = (EventMergeProvider) ServiceLocator.getBean("eventMergeProvider");
      Event last = merger.getLastEvent();
      if (strictOrder && last != null && last.getTimestamp() > time) {
        throw new RuntimeException("Could not set frozen time early than last event timestamp");
      }
      wasException = false;
    } finally {
      if (hadNoSession && transientSession.isOpened()) {
        if (wasException) {
          transientSession.abort();
        } else {
          transientSession.commit();
        }
      }
    }
    frozenTimestamp = time;
  }

  public void unfreezeTime() {
    frozenTimestamp = null;
  }

  /**
   * Hides this thread's collected data while the action runs in a new transaction, because that
   * transaction's flushed call removes the thread's data in its finally block. The outer data is
   * restored afterwards, even on exception.
   */
  public Entity transactionalNew(final _FunctionTypes._return_P0_E0<? extends Entity> action) {
    final InMemoryTransactionEventsData data = threadCurrentData.get();
    threadCurrentData.remove();
    try {
      return _Txn.<Entity>evalNew(new _FunctionTypes._return_P0_E0<Entity>() {
        public Entity invoke() {
          return action.invoke();
        }
      });
    } finally {
      threadCurrentData.set(data);
    }
  }

  /**
   * Returns null instead of throwing ClassCastException when the object has another type.
   */
  private static <T> T asType(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }


}
