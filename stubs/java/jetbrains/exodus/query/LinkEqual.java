// Stand-in for the maker's query engine: the link holds the entity (null: the link is empty).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinkEqual extends NodeBase {
  private final String name;
  private final Entity target;

  public LinkEqual(String name, Entity target) {
    this.name = name;
    this.target = target;
  }

  public boolean matches(Entity entity) {
    if (target == null) {
      return entity.getLinks(name).getFirst() == null;
    }
    for (Entity linked : entity.getLinks(name)) {
      if (target.equals(linked)) {
        return true;
      }
    }
    return false;
  }
}
