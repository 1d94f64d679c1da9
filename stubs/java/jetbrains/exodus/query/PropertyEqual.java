// Stand-in for the maker's query engine: the property has the value (null: the property is not set).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class PropertyEqual extends NodeBase {
  private final String name;
  private final Comparable value;

  public PropertyEqual(String name, Comparable value) {
    this.name = name;
    this.value = value;
  }

  public boolean matches(Entity entity) {
    return QueryEngine.compare(entity.getProperty(name), value) == 0;
  }
}
