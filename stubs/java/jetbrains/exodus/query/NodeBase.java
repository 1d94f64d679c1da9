// Stand-in for the maker's query engine: a node of a query tree, evaluated in memory on the candidate entities.
package jetbrains.exodus.query;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;

public abstract class NodeBase {
  /**
   * Whether the entity matches a condition node; sort nodes keep every entity.
   */
  public abstract boolean matches(Entity entity);

  /**
   * The entities that match, in the order of this node (the input order unless it sorts).
   */
  public List<Entity> apply(List<Entity> entities) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity entity : entities) {
      if (matches(entity)) {
        result.add(entity);
      }
    }
    return result;
  }
}
