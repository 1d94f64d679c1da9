// Stand-in for the maker's transient store: the one Entity implementation. A handle holds only the id; it reads
// through the session of the calling thread (its unsaved changes, else the committed data; without a session, the
// committed data), so handles outlive sessions. A snapshot handle (TransientEntityChange.getSnapshotEntity) reads
// the state before the transaction and answers the change queries of that transaction.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl.EntityData;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;

public class TransientEntityImpl implements TransientEntity {
  private final TransientEntityStoreImpl store;
  private final EntityId id;
  private final TransientSessionImpl.State snapshot;

  public TransientEntityImpl(TransientEntityStoreImpl store, EntityId id) {
    this(store, id, null);
  }

  TransientEntityImpl(TransientEntityStoreImpl store, EntityId id, TransientSessionImpl.State snapshot) {
    this.store = store;
    this.id = id;
    this.snapshot = snapshot;
  }

  public TransientEntityStoreImpl getStore() {
    return store;
  }

  public EntityId getId() {
    return id;
  }

  public String getType() {
    return store.getPersistentStore().getEntityType(id.getTypeId());
  }

  public String toIdString() {
    return id.toString();
  }

  private EntityData data() {
    if (snapshot != null) {
      return snapshot.before();
    }
    TransientSessionImpl session = store.getThreadSession();
    return session != null ? session.read(id) : store.readCommitted(id);
  }

  private EntityData dataForWrite() {
    return store.requireSession().write(id);
  }

  // properties and blobs

  public Object getValue(String name) {
    return data().properties.get(name);
  }

  public void setValue(String name, Object value) {
    EntityData data = dataForWrite();
    if (value == null) {
      data.properties.remove(name);
    } else {
      data.properties.put(name, value);
    }
    store.getModelMetaData().addProperty(getType(), name);
  }

  public Comparable getProperty(String name) {
    Object value = getValue(name);
    return value instanceof Comparable ? (Comparable) value : null;
  }

  // links

  /**
   * The existing targets of the link, in the order they were added.
   */
  public List<Entity> getLinked(String name) {
    return handles(data().getLinks(name), true);
  }

  public Entity getLink(String name) {
    List<Entity> linked = getLinked(name);
    return linked.isEmpty() ? null : linked.get(0);
  }

  public EntityIterable getLinks(final String name) {
    return new TransientEntityIterable(() -> getLinked(name));
  }

  public void addLink(String name, Entity target) {
    dataForWrite().getLinksForWrite(name).add(target.getId());
    store.getModelMetaData().addLink(getType(), name, target.getType());
  }

  public void removeLink(String name, Entity target) {
    Set<EntityId> targets = dataForWrite().links.get(name);
    if (targets != null) {
      targets.remove(target.getId());
    }
  }

  public void setLink(String name, Entity target) {
    deleteLinks(name);
    if (target != null) {
      addLink(name, target);
    }
  }

  public void deleteLinks(String name) {
    dataForWrite().links.remove(name);
  }

  private List<Entity> handles(Collection<EntityId> ids, boolean existingOnly) {
    TransientSessionImpl session = store.getThreadSession();
    List<Entity> result = new ArrayList<Entity>(ids.size());
    for (EntityId target : ids) {
      if (!existingOnly || (session != null ? session.exists(target) : store.getPersistentStore().getData(target) != null)) {
        result.add(new TransientEntityImpl(store, target));
      }
    }
    return result;
  }

  // removal

  /**
   * Leaves every two-sided link: the entity is taken out of the opposite link of each target, and the children of
   * an aggregation are removed.
   */
  public void unlink() {
    ModelMetaDataImpl metaData = store.getModelMetaData();
    String type = getType();
    for (String name : new ArrayList<String>(data().links.keySet())) {
      String opposite = metaData.getOpposite(type, name);
      if (opposite != null) {
        boolean children = metaData.isChildrenLink(type, name);
        for (Entity target : getLinked(name)) {
          if (children) {
            EntityOperations.remove(target);
          } else {
            ((TransientEntityImpl) target).removeLink(opposite, this);
          }
        }
      }
    }
  }

  void markRemoved() {
    store.requireSession().markRemoved(id);
  }

  public boolean isRemoved() {
    if (snapshot != null) {
      return snapshot.removed;
    }
    TransientSessionImpl session = store.getThreadSession();
    return session != null ? !session.exists(id) : store.getPersistentStore().getData(id) == null;
  }

  // changes of the current transaction

  private TransientSessionImpl.State changes() {
    if (snapshot != null) {
      return snapshot;
    }
    TransientSessionImpl session = store.getThreadSession();
    return session == null ? null : session.getState(id);
  }

  public boolean isNew() {
    TransientSessionImpl.State state = changes();
    return state != null && state.original == null;
  }

  public boolean hasChanges(String name) {
    TransientSessionImpl.State state = changes();
    return state != null && state.changed(name);
  }

  public boolean hasChangesExcepting(Collection<String> names) {
    TransientSessionImpl.State state = changes();
    if (state != null) {
      for (String name : state.names()) {
        if (!names.contains(name) && state.changed(name)) {
          return true;
        }
      }
    }
    return false;
  }

  public Object getOldValue(String name) {
    TransientSessionImpl.State state = changes();
    return state == null ? getValue(name) : state.before().properties.get(name);
  }

  public Entity getOldLink(String name) {
    TransientSessionImpl.State state = changes();
    if (state == null) {
      return getLink(name);
    }
    List<Entity> old = handles(state.before().getLinks(name), false);
    return old.isEmpty() ? null : old.get(0);
  }

  public List<Entity> getAddedLinks(String name) {
    TransientSessionImpl.State state = changes();
    if (state == null) {
      return Collections.emptyList();
    }
    Set<EntityId> added = new LinkedHashSet<EntityId>(state.current.getLinks(name));
    added.removeAll(state.before().getLinks(name));
    return handles(added, false);
  }

  public List<Entity> getRemovedLinks(String name) {
    TransientSessionImpl.State state = changes();
    if (state == null) {
      return Collections.emptyList();
    }
    Set<EntityId> removed = new LinkedHashSet<EntityId>(state.before().getLinks(name));
    removed.removeAll(state.current.getLinks(name));
    return handles(removed, false);
  }

  public boolean equals(Object o) {
    return o instanceof TransientEntityImpl && id.equals(((TransientEntityImpl) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return getType() + "[" + id + "]";
  }
}
