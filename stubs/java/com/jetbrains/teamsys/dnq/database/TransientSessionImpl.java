// Stand-in for the maker's transient store: a session bound to one thread. It keeps a working copy of each entity
// it changes (and the committed state it started from); flush checks and saves them:
//   entity listeners' removedSyncBeforeFlush, session listeners' beforeFlushBeforeConstraints (registration order),
//   executeBeforeFlushTrigger of every changed entity (again for entities the triggers change), entity listeners'
//   ...Sync, the constraints (isPropertyRequired, links of live entities to removed ones); on a violation:
//   afterConstraintsFail, the changes are reverted and ConstraintsValidationException is thrown; otherwise
//   beforeFlushAfterConstraints, ...SyncAfterConstraints, save (changes merged into the latest committed state),
//   flushed, ...Async.
// A raw session (PersistentEntityStore.executeInTransaction) saves without hooks or listeners.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.NullPropertyException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl.EntityData;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy.Phase;

public class TransientSessionImpl implements TransientStoreSession, PersistentStoreTransaction {
  private final TransientEntityStoreImpl store;
  private final PersistentEntityStoreImpl persistentStore;
  final TransientSessionImpl suspended;
  private final boolean raw;
  private boolean opened = true;
  private boolean flushing;
  private final Map<EntityId, State> states = new LinkedHashMap<EntityId, State>();

  /**
   * An entity changed in the session: original is the committed data it started from (null if created here).
   */
  static final class State {
    private static final EntityData NOTHING = new EntityData();
    final EntityId id;
    final EntityData original;
    final EntityData current;
    boolean removed;

    State(EntityId id, EntityData original, EntityData current) {
      this.id = id;
      this.original = original;
      this.current = current;
    }

    EntityData before() {
      return original == null ? NOTHING : original;
    }

    Set<String> names() {
      Set<String> result = new LinkedHashSet<String>(before().properties.keySet());
      result.addAll(before().links.keySet());
      result.addAll(current.properties.keySet());
      result.addAll(current.links.keySet());
      return result;
    }

    boolean changed(String name) {
      return !Objects.deepEquals(before().properties.get(name), current.properties.get(name)) || !before().getLinks(name).equals(current.getLinks(name));
    }

    boolean changed() {
      if (original == null || removed) {
        return original == null != removed;
      }
      for (String name : names()) {
        if (changed(name)) {
          return true;
        }
      }
      return false;
    }
  }

  TransientSessionImpl(TransientEntityStoreImpl store, TransientSessionImpl suspended, boolean raw) {
    this.store = store;
    this.persistentStore = store.getPersistentStore();
    this.suspended = suspended;
    this.raw = raw;
  }

  public TransientEntityStoreImpl getStore() {
    return store;
  }

  EntityData read(EntityId id) {
    State state = states.get(id);
    return state != null ? state.current : store.readCommitted(id);
  }

  EntityData write(EntityId id) {
    checkOpened();
    State state = states.get(id);
    if (state == null) {
      EntityData committed = store.readCommitted(id);
      state = new State(id, committed, committed.copy());
      states.put(id, state);
    }
    return state.current;
  }

  State getState(EntityId id) {
    return states.get(id);
  }

  boolean exists(EntityId id) {
    State state = states.get(id);
    return state != null ? !state.removed : persistentStore.getData(id) != null;
  }

  void markRemoved(EntityId id) {
    write(id);
    states.get(id).removed = true;
  }

  void addCreated(int typeId, List<Entity> result) {
    for (State state : states.values()) {
      if (state.original == null && !state.removed && state.id.getTypeId() == typeId) {
        result.add(new TransientEntityImpl(store, state.id));
      }
    }
  }

  void forgetType(int typeId) {
    states.keySet().removeIf(id -> id.getTypeId() == typeId);
  }

  public TransientEntityImpl createEntity(String entityType) {
    checkOpened();
    EntityId id = persistentStore.newEntityId(entityType);
    states.put(id, new State(id, null, new EntityData()));
    return new TransientEntityImpl(store, id);
  }

  public Set<TransientEntityChange> describeChanges() {
    Set<TransientEntityChange> result = new LinkedHashSet<TransientEntityChange>();
    for (State state : states.values()) {
      if (state.changed()) {
        EntityChangeType type = state.removed ? EntityChangeType.REMOVE : (state.original == null ? EntityChangeType.ADD : EntityChangeType.UPDATE);
        result.add(new TransientEntityChange(type, new TransientEntityImpl(store, state.id), new TransientEntityImpl(store, state.id, state)));
      }
    }
    return result;
  }

  private boolean hasChanges() {
    for (State state : states.values()) {
      if (state.changed()) {
        return true;
      }
    }
    return false;
  }

  // TransientStoreSession

  public boolean isOpened() {
    return opened;
  }

  public void flush() {
    checkOpened();
    if (flushing || !hasChanges()) {
      return;
    }
    flushing = true;
    try {
      if (raw) {
        save();
        return;
      }
      List<TransientStoreSessionListener> listeners = store.getListeners();
      EventsMultiplexerLegacy events = store.getEventsMultiplexer();
      Set<TransientEntityChange> changes;
      try {
        events.fire(describeChanges(), Phase.BEFORE_FLUSH);
        changes = describeChanges();
        for (TransientStoreSessionListener listener : listeners) {
          listener.beforeFlushBeforeConstraints(this, changes);
        }
        executeTriggers();
        changes = describeChanges();
        events.fire(changes, Phase.SYNC);
        Set<DataIntegrityViolationException> violations = validate();
        if (!violations.isEmpty()) {
          throw new ConstraintsValidationException(violations.toArray(new DataIntegrityViolationException[0]));
        }
        for (TransientStoreSessionListener listener : listeners) {
          listener.beforeFlushAfterConstraints(this, changes);
        }
        events.fire(changes, Phase.AFTER_CONSTRAINTS);
      } catch (RuntimeException | Error e) {
        Set<DataIntegrityViolationException> violations = e instanceof ConstraintsValidationException ? ((ConstraintsValidationException) e).getCauses() : Collections.<DataIntegrityViolationException>emptySet();
        for (TransientStoreSessionListener listener : listeners) {
          listener.afterConstraintsFail(this, violations);
        }
        revert();
        throw e;
      }
      save();
      for (TransientStoreSessionListener listener : listeners) {
        listener.flushed(this, changes);
      }
      events.fire(changes, Phase.ASYNC);
    } finally {
      flushing = false;
    }
  }

  private void executeTriggers() {
    ModelMetaDataImpl metaData = store.getModelMetaData();
    Set<EntityId> done = new HashSet<EntityId>();
    boolean more = true;
    while (more) {
      more = false;
      for (State state : new ArrayList<State>(states.values())) {
        if (state.changed() && done.add(state.id)) {
          more = true;
          TransientEntityImpl entity = new TransientEntityImpl(store, state.id);
          BasePersistentClassImpl persistentClass = metaData.getPersistentClass(entity.getType());
          if (persistentClass != null) {
            persistentClass.executeBeforeFlushTrigger(entity);
          }
        }
      }
    }
  }

  private Set<DataIntegrityViolationException> validate() {
    ModelMetaDataImpl metaData = store.getModelMetaData();
    Set<DataIntegrityViolationException> result = new LinkedHashSet<DataIntegrityViolationException>();
    Set<EntityId> removed = new HashSet<EntityId>();
    for (State state : states.values()) {
      if (state.removed) {
        removed.add(state.id);
        continue;
      }
      if (!state.changed()) {
        continue;
      }
      TransientEntityImpl entity = new TransientEntityImpl(store, state.id);
      BasePersistentClassImpl persistentClass = metaData.getPersistentClass(entity.getType());
      if (persistentClass != null) {
        for (String property : metaData.getProperties(entity.getType())) {
          if (state.current.properties.get(property) == null && persistentClass.isPropertyRequired(property, entity)) {
            result.add(new NullPropertyException(entity, property));
          }
        }
      }
    }
    if (!removed.isEmpty()) {
      checkIncomingLinks(removed, result);
    }
    return result;
  }

  /**
   * Links of live entities to removed ones (two-sided links were left by the destructors).
   */
  private void checkIncomingLinks(Set<EntityId> removed, Set<DataIntegrityViolationException> result) {
    Map<List<Object>, List<Entity>> sources = new LinkedHashMap<List<Object>, List<Entity>>();
    for (int typeId : persistentStore.getEntityTypeIds()) {
      List<Entity> entities = new ArrayList<Entity>();
      store.collect(this, typeId, entities);
      for (Entity source : entities) {
        for (Map.Entry<String, Set<EntityId>> link : read(source.getId()).links.entrySet()) {
          for (EntityId target : link.getValue()) {
            if (removed.contains(target)) {
              sources.computeIfAbsent(Arrays.<Object>asList(target, source.getType(), link.getKey()), k -> new ArrayList<Entity>()).add(source);
            }
          }
        }
      }
    }
    for (Map.Entry<List<Object>, List<Entity>> entry : sources.entrySet()) {
      TransientEntityImpl target = new TransientEntityImpl(store, (EntityId) entry.getKey().get(0));
      String linkName = (String) entry.getKey().get(2);
      BasePersistentClassImpl persistentClass = store.getModelMetaData().getPersistentClass((String) entry.getKey().get(1));
      IncomingLinkViolation violation = persistentClass != null ? persistentClass.createIncomingLinkViolation(linkName) : new IncomingLinkViolation(linkName);
      violation.setLinks(entry.getValue(), target);
      String message = String.join("\n", violation.getDescription());
      result.add(new DataIntegrityViolationException(message, message, target) {
      });
    }
  }

  private void save() {
    synchronized (persistentStore) {
      for (State state : states.values()) {
        if (!state.changed()) {
          continue;
        }
        if (state.removed) {
          persistentStore.put(state.id, null);
        } else if (state.original == null) {
          persistentStore.put(state.id, state.current);
        } else {
          EntityData latest = persistentStore.getData(state.id);
          if (latest != null) {
            persistentStore.put(state.id, latest == state.original ? state.current : merge(latest, state));
          }
        }
      }
    }
    states.clear();
  }

  /**
   * The changes of the session applied to data another session committed meanwhile.
   */
  private static EntityData merge(EntityData latest, State state) {
    EntityData result = latest.copy();
    for (String name : state.names()) {
      Object value = state.current.properties.get(name);
      if (!Objects.deepEquals(state.before().properties.get(name), value)) {
        if (value == null) {
          result.properties.remove(name);
        } else {
          result.properties.put(name, value);
        }
      }
      Set<EntityId> added = new LinkedHashSet<EntityId>(state.current.getLinks(name));
      added.removeAll(state.before().getLinks(name));
      Set<EntityId> removed = new HashSet<EntityId>(state.before().getLinks(name));
      removed.removeAll(state.current.getLinks(name));
      if (!added.isEmpty() || !removed.isEmpty()) {
        Set<EntityId> links = result.getLinksForWrite(name);
        links.removeAll(removed);
        links.addAll(added);
      }
    }
    return result;
  }

  public void revert() {
    states.clear();
  }

  /**
   * Flushes and ends the session (also when the flush fails); a second flush saves what the flushed listeners
   * changed.
   */
  public void commit() {
    try {
      flush();
      flush();
    } finally {
      close();
    }
  }

  public void abort() {
    if (opened) {
      close();
    }
  }

  private void close() {
    opened = false;
    states.clear();
    store.endSession(this);
  }

  private void checkOpened() {
    if (!opened) {
      throw new IllegalStateException("The session is closed");
    }
  }

  public Entity getEntity(EntityId id) {
    if (!exists(id)) {
      throw new EntityRemovedInDatabaseException("Entity " + id + " does not exist");
    }
    return new TransientEntityImpl(store, id);
  }

  /**
   * This stub returns the given entity unchanged, unlike Xodus DNQ, whose session wraps a
   * persistent entity in a new transient entity.
   */
  public Entity newEntity(Entity persistentEntity) {
    return persistentEntity;
  }

  public EntityId toEntityId(String id) {
    return PersistentEntityId.toEntityId(id);
  }

  /**
   * This stub returns the iterable unchanged, unlike Xodus DNQ, which wraps it in an iterable of
   * transient entities.
   */
  public EntityIterable createPersistentEntityIterableWrapper(EntityIterable persistentIterable) {
    return persistentIterable;
  }

  public TransientChangesTracker getTransientChangesTracker() {
    return new TransientChangesTrackerImpl(this);
  }

  // StoreTransaction: entities of the type and its subtypes

  public EntityIterable getAll(final String entityType) {
    return new TransientEntityIterable(() -> store.getAll(entityType));
  }

  public EntityIterable find(final String entityType, final String propertyName, final Comparable value) {
    return new TransientEntityIterable(() -> {
      List<Entity> result = new ArrayList<Entity>();
      for (Entity entity : store.getAll(entityType)) {
        if (QueryEngine.compare(entity.getProperty(propertyName), value) == 0) {
          result.add(entity);
        }
      }
      return result;
    });
  }
}
