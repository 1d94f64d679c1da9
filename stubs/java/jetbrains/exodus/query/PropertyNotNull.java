// Stand-in for the maker's query engine: the property is set.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class PropertyNotNull extends NodeBase {
  private final String name;

  public PropertyNotNull(String name) {
    this.name = name;
  }

  public boolean matches(Entity entity) {
    return entity.getProperty(name) != null;
  }
}
