// Stand-in for the maker's query engine: the link is not empty.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinkNotNull extends NodeBase {
  private final String name;

  public LinkNotNull(String name) {
    this.name = name;
  }

  public boolean matches(Entity entity) {
    return entity.getLinks(name).getFirst() != null;
  }
}
