// Stand-in for the maker's transient store: queries and operations on sequences of entities. Results are
// computed anew on each iteration, in the current session of the iterating thread.
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import com.jetbrains.teamsys.dnq.database.TransientEntityIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class QueryOperations {
  private QueryOperations() {
  }

  private static List<Entity> list(Iterable<? extends Entity> entities) {
    List<Entity> result = new ArrayList<Entity>();
    if (entities != null) {
      for (Entity entity : entities) {
        result.add(entity);
      }
    }
    return result;
  }

  /**
   * source == null: all entities of the type and its subtypes; the tree (conditions, sorts) may be null.
   */
  public static Iterable<Entity> query(Iterable<? extends Entity> source, String entityType, NodeBase tree) {
    return ((QueryEngine) ServiceLocator.getBean("queryEngine")).query(source, entityType, tree);
  }

  public static Iterable<Entity> queryGetAll(String entityType) {
    return query(null, entityType, null);
  }

  public static Iterable<Entity> empty(String entityType) {
    return EntityIterableBase.EMPTY;
  }

  public static Iterable<Entity> singleton(Entity entity) {
    return entity == null ? EntityIterableBase.EMPTY : Collections.singletonList(entity);
  }

  public static Entity getFirst(Iterable<? extends Entity> entities) {
    if (entities != null) {
      Iterator<? extends Entity> iterator = entities.iterator();
      if (iterator.hasNext()) {
        return iterator.next();
      }
    }
    return null;
  }

  public static Entity getLast(Iterable<? extends Entity> entities) {
    List<Entity> list = list(entities);
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  public static boolean isEmpty(Iterable<?> entities) {
    return entities == null || !entities.iterator().hasNext();
  }

  public static int getSize(Iterable<?> entities) {
    if (entities instanceof Collection) {
      return ((Collection<?>) entities).size();
    }
    int size = 0;
    if (entities != null) {
      for (Object entity : entities) {
        size++;
      }
    }
    return size;
  }

  public static int roughCount(Iterable<?> entities) {
    return getSize(entities);
  }

  public static int roughSize(Iterable<?> entities) {
    return getSize(entities);
  }

  public static boolean contains(Iterable<?> entities, Entity entity) {
    if (entities != null) {
      for (Object element : entities) {
        if (element != null && element.equals(entity)) {
          return true;
        }
      }
    }
    return false;
  }

  public static Iterable<Entity> skip(final Iterable<? extends Entity> entities, final int count) {
    return new TransientEntityIterable(() -> {
      List<Entity> list = list(entities);
      return list.subList(Math.min(Math.max(count, 0), list.size()), list.size());
    });
  }

  public static Iterable<Entity> take(final Iterable<? extends Entity> entities, final int count) {
    return new TransientEntityIterable(() -> {
      List<Entity> list = list(entities);
      return list.subList(0, Math.min(Math.max(count, 0), list.size()));
    });
  }

  public static Iterable<Entity> concat(final Iterable<? extends Entity> first, final Iterable<? extends Entity> second) {
    return new TransientEntityIterable(() -> {
      List<Entity> list = list(first);
      list.addAll(list(second));
      return list;
    });
  }

  public static Iterable<Entity> distinct(final Iterable<? extends Entity> entities) {
    return new TransientEntityIterable(() -> new ArrayList<Entity>(new LinkedHashSet<Entity>(list(entities))));
  }

  public static Iterable<Entity> union(Iterable<? extends Entity> first, Iterable<? extends Entity> second) {
    return distinct(concat(first, second));
  }

  public static Iterable<Entity> intersect(final Iterable<? extends Entity> first, final Iterable<? extends Entity> second) {
    return new TransientEntityIterable(() -> {
      Set<Entity> result = new LinkedHashSet<Entity>(list(first));
      result.retainAll(new HashSet<Entity>(list(second)));
      return new ArrayList<Entity>(result);
    });
  }

  public static Iterable<Entity> exclude(final Iterable<? extends Entity> first, final Iterable<? extends Entity> second) {
    return new TransientEntityIterable(() -> {
      Set<Entity> result = new LinkedHashSet<Entity>(list(first));
      result.removeAll(new HashSet<Entity>(list(second)));
      return new ArrayList<Entity>(result);
    });
  }

  /**
   * The distinct targets of a to-one link.
   */
  public static Iterable<Entity> selectDistinct(final Iterable<? extends Entity> entities, final String linkName) {
    return new TransientEntityIterable(() -> {
      Set<Entity> result = new LinkedHashSet<Entity>();
      for (Entity entity : list(entities)) {
        Entity target = ((TransientEntityImpl) entity).getLink(linkName);
        if (target != null) {
          result.add(target);
        }
      }
      return new ArrayList<Entity>(result);
    });
  }

  /**
   * The distinct targets of a to-many link.
   */
  public static Iterable<Entity> selectManyDistinct(final Iterable<? extends Entity> entities, final String linkName) {
    return new TransientEntityIterable(() -> {
      Set<Entity> result = new LinkedHashSet<Entity>();
      for (Entity entity : list(entities)) {
        result.addAll(((TransientEntityImpl) entity).getLinked(linkName));
      }
      return new ArrayList<Entity>(result);
    });
  }
}
