// Stand-in for the maker's query engine: the condition does not hold.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class UnaryNot extends NodeBase {
  private final NodeBase child;

  public UnaryNot(NodeBase child) {
    this.child = child;
  }

  public boolean matches(Entity entity) {
    return !child.matches(entity);
  }
}
