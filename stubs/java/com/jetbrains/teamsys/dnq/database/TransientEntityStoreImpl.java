// Stand-in for the maker's transient store: the bean "transientEntityStore". Holds the session of each thread,
// the session listeners, the entity listeners (EventsMultiplexerLegacy) and reaches the committed data
// (PersistentEntityStoreImpl) and the model metadata (ModelMetaDataImpl).
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl.EntityData;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class TransientEntityStoreImpl implements TransientEntityStore {
  private final PersistentEntityStoreImpl persistentStore;
  private final ModelMetaDataImpl modelMetaData;
  private final ThreadLocal<TransientSessionImpl> threadSession = new ThreadLocal<TransientSessionImpl>();
  private final List<TransientStoreSessionListener> listeners = new CopyOnWriteArrayList<TransientStoreSessionListener>();
  private final EventsMultiplexerLegacy eventsMultiplexer;

  public TransientEntityStoreImpl(PersistentEntityStoreImpl persistentStore, ModelMetaDataImpl modelMetaData) {
    this.persistentStore = persistentStore;
    this.modelMetaData = modelMetaData;
    this.eventsMultiplexer = new EventsMultiplexerLegacy(modelMetaData);
    persistentStore.setTransientStore(this);
  }

  /**
   * The bean "transientEntityStore".
   */
  public static TransientEntityStoreImpl get() {
    return (TransientEntityStoreImpl) ServiceLocator.getBean("transientEntityStore");
  }

  public PersistentEntityStoreImpl getPersistentStore() {
    return persistentStore;
  }

  public ModelMetaDataImpl getModelMetaData() {
    return modelMetaData;
  }

  public EventsMultiplexerLegacy getEventsMultiplexer() {
    return eventsMultiplexer;
  }

  public TransientSessionImpl getThreadSession() {
    return threadSession.get();
  }

  public TransientSessionImpl requireSession() {
    TransientSessionImpl session = threadSession.get();
    if (session == null) {
      throw new IllegalStateException("No transaction on this thread (open one with _Txn or DnqUtils.beginTransientSession)");
    }
    return session;
  }

  /**
   * A new session for this thread; the thread's current session, if any, is resumed when the new one ends.
   */
  public TransientSessionImpl beginSession(boolean raw) {
    TransientSessionImpl session = new TransientSessionImpl(this, threadSession.get(), raw);
    threadSession.set(session);
    return session;
  }

  void endSession(TransientSessionImpl session) {
    if (threadSession.get() == session) {
      if (session.suspended != null) {
        threadSession.set(session.suspended);
      } else {
        threadSession.remove();
      }
    }
  }

  EntityData readCommitted(EntityId id) {
    EntityData data = persistentStore.getData(id);
    if (data == null) {
      throw new EntityRemovedInDatabaseException("Entity " + id + " does not exist");
    }
    return data;
  }

  /**
   * The entities of the type and its subtypes that the current session sees.
   */
  public List<Entity> getAll(String entityType) {
    List<Entity> result = new ArrayList<Entity>();
    for (int typeId : persistentStore.getEntityTypeIds()) {
      String type = persistentStore.getEntityType(typeId);
      if (type != null && modelMetaData.isSubType(type, entityType)) {
        collect(threadSession.get(), typeId, result);
      }
    }
    return result;
  }

  public List<Entity> getAllOfTypeId(int typeId) {
    List<Entity> result = new ArrayList<Entity>();
    collect(threadSession.get(), typeId, result);
    return result;
  }

  void collect(TransientSessionImpl session, int typeId, List<Entity> result) {
    for (EntityId id : persistentStore.getEntityIds(typeId)) {
      if (session == null || session.exists(id)) {
        result.add(new TransientEntityImpl(this, id));
      }
    }
    if (session != null) {
      session.addCreated(typeId, result);
    }
  }

  public void addListener(TransientStoreSessionListener listener) {
    listeners.add(listener);
  }

  public List<TransientStoreSessionListener> getListeners() {
    return listeners;
  }

  public boolean entityTypeExists(String entityType) {
    return persistentStore.entityTypeExists(entityType);
  }

  public void renameEntityTypeRefactoring(String oldEntityTypeName, String newEntityTypeName) {
    persistentStore.renameEntityType(oldEntityTypeName, newEntityTypeName);
  }

  public void deleteEntityTypeRefactoring(String entityType) {
    if (persistentStore.entityTypeExists(entityType)) {
      TransientSessionImpl session = threadSession.get();
      if (session != null) {
        session.forgetType(persistentStore.getEntityTypeId(entityType));
      }
      persistentStore.deleteEntityType(entityType);
    }
  }

  public void deleteLinksRefactoring(Entity entity, String linkName) {
    ((TransientEntityImpl) entity).deleteLinks(linkName);
  }
}
