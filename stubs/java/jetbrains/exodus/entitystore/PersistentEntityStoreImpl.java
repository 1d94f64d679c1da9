// Stand-in for the maker's entity store: keeps the committed entities in memory for the life of the process
// (entity types and link names numbered on first use, one id sequence per type). The transient layer
// (com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl) reads and commits through it.
package jetbrains.exodus.entitystore;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jetbrains.exodus.env.Environment;

public class PersistentEntityStoreImpl implements PersistentEntityStore {
  private int nextTypeId;
  private final Map<String, Integer> typeIds = new ConcurrentHashMap<String, Integer>();
  private final Map<Integer, String> typeNames = new ConcurrentHashMap<Integer, String>();
  private final Map<Integer, AtomicLong> sequences = new ConcurrentHashMap<Integer, AtomicLong>();
  private final Map<String, Integer> linkIds = new ConcurrentHashMap<String, Integer>();
  private final Map<Integer, String> linkNames = new ConcurrentHashMap<Integer, String>();
  private final ConcurrentSkipListMap<EntityId, EntityData> entities = new ConcurrentSkipListMap<EntityId, EntityData>();
  private final PersistentEntityStoreConfig config = new PersistentEntityStoreConfig();
  // the data are in memory: there is no log to collect garbage in, suspensions are only counted
  private final AtomicInteger gcSuspensions = new AtomicInteger();
  private final Environment environment = new Environment() {
    public void suspendGC() {
      gcSuspensions.incrementAndGet();
    }

    public void resumeGC() {
      gcSuspensions.decrementAndGet();
    }
  };
  /**
   * The location is always the JVM's temporary directory, whereas in Xodus it is the directory the
   * store was opened on.
   */
  private String location = System.getProperty("java.io.tmpdir");
  private TransientEntityStoreImpl transientStore;

  /**
   * Properties (name to value; blobs are String or byte[]) and links (name to target ids in insertion order) of one
   * entity. A committed EntityData is never changed: sessions change copies and commit new ones.
   */
  public static final class EntityData {
    public final Map<String, Object> properties = new HashMap<String, Object>();
    public final Map<String, Set<EntityId>> links = new HashMap<String, Set<EntityId>>();

    public EntityData copy() {
      EntityData result = new EntityData();
      result.properties.putAll(properties);
      for (Map.Entry<String, Set<EntityId>> link : links.entrySet()) {
        result.links.put(link.getKey(), new LinkedHashSet<EntityId>(link.getValue()));
      }
      return result;
    }

    public Set<EntityId> getLinks(String name) {
      Set<EntityId> result = links.get(name);
      return result == null ? java.util.Collections.<EntityId>emptySet() : result;
    }

    public Set<EntityId> getLinksForWrite(String name) {
      return links.computeIfAbsent(name, n -> new LinkedHashSet<EntityId>());
    }
  }

  public String getLocation() {
    return location;
  }

  public long getUsableSpace() {
    return new File(location).getUsableSpace();
  }

  public PersistentEntityStoreConfig getConfig() {
    return config;
  }

  public Environment getEnvironment() {
    return environment;
  }

  /**
   * Called by the TransientEntityStoreImpl made over this store.
   */
  public void setTransientStore(TransientEntityStoreImpl transientStore) {
    this.transientStore = transientStore;
  }

  public TransientEntityStoreImpl getTransientStore() {
    return transientStore;
  }

  public synchronized int getEntityTypeId(String entityType) {
    Integer id = typeIds.get(entityType);
    if (id == null) {
      id = nextTypeId++;
      typeIds.put(entityType, id);
      typeNames.put(id, entityType);
    }
    return id;
  }

  public boolean entityTypeExists(String entityType) {
    return typeIds.containsKey(entityType);
  }

  public String getEntityType(int typeId) {
    return typeNames.get(typeId);
  }

  public Collection<Integer> getEntityTypeIds() {
    return typeNames.keySet();
  }

  public synchronized int getLinkId(String linkName) {
    Integer id = linkIds.get(linkName);
    if (id == null) {
      id = linkIds.size();
      linkIds.put(linkName, id);
      linkNames.put(id, linkName);
    }
    return id;
  }

  public String getLinkName(int linkId) {
    return linkNames.get(linkId);
  }

  public EntityId newEntityId(String entityType) {
    int typeId = getEntityTypeId(entityType);
    return new PersistentEntityId(typeId, sequences.computeIfAbsent(typeId, t -> new AtomicLong()).getAndIncrement());
  }

  public EntityData getData(EntityId id) {
    return entities.get(id);
  }

  public Collection<EntityId> getEntityIds(int typeId) {
    return entities.subMap(new PersistentEntityId(typeId, 0), true, new PersistentEntityId(typeId, Long.MAX_VALUE), true).keySet();
  }

  /**
   * Commits: data == null deletes the entity.
   */
  public void put(EntityId id, EntityData data) {
    if (data == null) {
      entities.remove(id);
    } else {
      entities.put(id, data);
    }
  }

  public synchronized void deleteEntityType(String entityType) {
    Integer typeId = typeIds.remove(entityType);
    if (typeId != null) {
      getEntityIds(typeId).clear();
      typeNames.remove(typeId);
      sequences.remove(typeId);
    }
  }

  public synchronized void renameEntityType(String oldName, String newName) {
    if (typeIds.containsKey(newName)) {
      throw new IllegalStateException("Entity type " + newName + " already exists");
    }
    Integer typeId = typeIds.remove(oldName);
    if (typeId != null) {
      typeIds.put(newName, typeId);
      typeNames.put(typeId, newName);
    }
  }

  /**
   * Xodus begins a transaction of this store itself. This stub instead runs the executable in a
   * new session of the transient store, so setTransientStore must have been called first.
   */
  public void executeInTransaction(StoreTransactionalExecutable executable) {
    TransientSessionImpl txn = transientStore.beginSession(true);
    try {
      executable.execute(txn);
      txn.commit();
    } finally {
      if (txn.isOpened()) {
        txn.abort();
      }
    }
  }

  /**
   * Xodus returns a persistent entity of this store here; this stub returns a transient entity
   * bound to the transient store.
   */
  public Entity getEntity(EntityId id) {
    return new TransientEntityImpl(transientStore, id);
  }

  /**
   * The thread's transient session is returned, not a persistent store transaction as in Xodus.
   */
  public StoreTransaction getCurrentTransaction() {
    return transientStore.getThreadSession();
  }
}
