// Stand-in for the maker's query engine: one of the conditions holds.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class Or extends NodeBase {
  private final NodeBase left;
  private final NodeBase right;

  public Or(NodeBase left, NodeBase right) {
    this.left = left;
    this.right = right;
  }

  public boolean matches(Entity entity) {
    return left.matches(entity) || right.matches(entity);
  }
}
