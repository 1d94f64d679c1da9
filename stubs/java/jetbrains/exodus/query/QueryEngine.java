// Stand-in for the maker's query engine: evaluates query trees in memory over the entities the current session
// sees (all entities of a type and its subtypes, or a given source).
package jetbrains.exodus.query;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;

public class QueryEngine {
  private final PersistentEntityStoreImpl persistentStore;

  public QueryEngine(PersistentEntityStoreImpl persistentStore) {
    this.persistentStore = persistentStore;
  }

  public PersistentEntityStoreImpl getPersistentStore() {
    return persistentStore;
  }

  /**
   * source == null: all entities of entityType and its subtypes; otherwise the live entities of source.
   */
  public TreeKeepingEntityIterable query(final Iterable<? extends Entity> source, final String entityType, final NodeBase tree) {
    return new TreeKeepingEntityIterable(() -> {
      List<Entity> entities;
      if (source == null) {
        entities = persistentStore.getTransientStore().getAll(entityType);
      } else {
        entities = new ArrayList<Entity>();
        for (Entity entity : source) {
          if (entity != null && !EntityOperations.isRemoved(entity)) {
            entities.add(entity);
          }
        }
      }
      return tree == null ? entities : tree.apply(entities);
    });
  }

  /**
   * Orders property values: nothing first, numbers by value whatever their class, others by their own order.
   */
  @SuppressWarnings("unchecked")
  public static int compare(Object a, Object b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    if (a instanceof Number && b instanceof Number) {
      if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
        return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
      }
      return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
    }
    if (a instanceof Comparable && a.getClass() == b.getClass()) {
      return ((Comparable) a).compareTo(b);
    }
    return a.toString().compareTo(b.toString());
  }
}
