// Stand-in for the maker's query engine: a stable sort by a key computed per entity (no key sorts first when
// ascending), applied on top of the child's result.
package jetbrains.exodus.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.ComparableGetter;
import jetbrains.exodus.entitystore.Entity;

public class ComparableGetterSort extends NodeBase {
  private final NodeBase child;
  private final ComparableGetter getter;
  private final boolean ascending;

  protected ComparableGetterSort(NodeBase child, ComparableGetter getter, boolean ascending) {
    this.child = child;
    this.getter = getter;
    this.ascending = ascending;
  }

  public static ComparableGetterSort create(NodeBase child, ComparableGetter getter, boolean ascending) {
    return new ComparableGetterSort(child, getter, ascending);
  }

  public boolean matches(Entity entity) {
    return child == null || child.matches(entity);
  }

  public List<Entity> apply(List<Entity> entities) {
    List<Entity> result = new ArrayList<Entity>(child == null ? entities : child.apply(entities));
    final Map<Entity, Comparable> keys = new IdentityHashMap<Entity, Comparable>();
    for (Entity entity : result) {
      keys.put(entity, getter.select(entity));
    }
    Comparator<Entity> order = (a, b) -> QueryEngine.compare(keys.get(a), keys.get(b));
    result.sort(ascending ? order : order.reversed());
    return result;
  }
}
