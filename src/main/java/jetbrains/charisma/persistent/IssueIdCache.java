/*
 * Resolves textual issue ids such as JT-12 to Issue entities, keeping a bounded cache from the id
 * text to the entity id. Lookups try the cache first, then parse the text into a project short
 * name and a number and query issues, falling back to the IssueKey trace of moved issues. Cache
 * reads and writes are serialised by one ReentrantLock, and an entry is evicted when its entity is
 * found removed or flagged deleted.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public class IssueIdCache implements jetbrains.charisma.plugins.IssueIdCache {
  private static final Pattern ISSUE_ID = Pattern.compile("([a-zA-Z0-9_]+)-(\\d+)");
  private final ReentrantLock rwLock = new ReentrantLock();
  /**
   * Keyed by the exact id text passed in, so a padded id and its trimmed form are cached as
   * separate entries.
   */
  private final ObjectCache<String, EntityId> cache;

  public IssueIdCache(int cacheSize) {
    cache = new ObjectCache<String, EntityId>(cacheSize);
  }

  public Entity fromId(String id) {
    Entity result = null;
    EntityId resultId;
    try {
      rwLock.lock();
      // Only the cache access is locked; the entity loads below run without holding the lock.
      resultId = cache.tryKey(id);
    } finally {
      rwLock.unlock();
    }
    if (resultId != null) {
      Entity entity = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntity(resultId);
      // The entity must still exist both in the persistent store and in the current transient
      // session and must not be marked deleted; otherwise the cache entry is dropped and null is
      // returned.
      if (!(EntityOperations.isRemoved(entity))) {
        entity = DnqUtils.getCurrentTransientSession().getEntity(resultId);
        if (!(EntityOperations.isRemoved(entity)) && !((Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(entity, "Issue"), "deleted", Boolean.class, null))) {
          result = DnqUtils.cast(entity, "Issue");
        } else {
          removeIssueFromCache(id);
        }
      } else {
        removeIssueFromCache(id);
      }
    }
    return result;
  }

  /**
   * The issue of an id "JT-12": a cached one, else the issue numbered so in the project of that short name (or
   * in a project it was moved from). Strict: the whole text must be an id; otherwise the id may be surrounded
   * by spaces.
   */
  public Entity fromId(String id, boolean strict) {
    Entity result = fromId(id);
    if (result != null) {
      return result;
    }
    // Group 1 is the project short name and group 2 the number, so JT-12 gives JT and 12; in
    // non-strict mode an id with surrounding spaces still matches after trimming. A digit run
    // beyond the range of long makes Long.parseLong throw.
    Matcher matcher = ISSUE_ID.matcher(strict ? id : id.trim());
    if (!(matcher.matches())) {
      return null;
    }
    Entity project = ProjectImpl.findProject(matcher.group(1));
    if (EntityOperations.equals(project, null)) {
      return null;
    }
    return fromProjectAndId(Long.parseLong(matcher.group(2)), project, id);
  }

  public Entity fromProjectAndId(long numberInProject, Entity project, String id) {
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new And(new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", numberInProject)),
        new UnaryNot(new PropertyEqual("deleted", true)))));
    if (EntityOperations.equals(result, null)) {
      result = fromProjectTrace(numberInProject, project);
    }
    if (!(EntityOperations.equals(result, null))) {
      try {
        rwLock.lock();
        // Fills only an empty slot, so an entry stored by another thread in the meantime is kept.
        if (cache.getObject(id) == null) {
          cache.cacheObject(id, result.getId());
        }
      } finally {
        rwLock.unlock();
      }
    }
    return result;
  }

  public void clear() {
    try {
      rwLock.lock();
      cache.clear();
    } finally {
      rwLock.unlock();
    }
  }

  private Entity fromProjectTrace(long numberInProject, Entity project) {
    // An IssueKey records a project and number; the issue linking to that key through projectTrace
    // is returned unless it is deleted.
    Entity key = QueryOperations.getFirst(QueryOperations.query(null, "IssueKey", new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", numberInProject))));
    if (!(EntityOperations.equals(key, null))) {
      return QueryOperations.getFirst(QueryOperations.query(null, "Issue", new And(new LinkEqual("projectTrace", key), new UnaryNot(new PropertyEqual("deleted", true)))));
    }
    return null;
  }

  private void removeIssueFromCache(String id) {
    try {
      rwLock.lock();
      cache.remove(id);
    } finally {
      rwLock.unlock();
    }
  }
}
