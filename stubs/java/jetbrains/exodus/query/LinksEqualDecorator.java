// Stand-in for the maker's query engine: an entity reached through the link matches the condition.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinksEqualDecorator extends NodeBase {
  private final String linkName;
  private final NodeBase decorated;
  private final String linkedEntityType;

  public LinksEqualDecorator(String linkName, NodeBase decorated, String linkedEntityType) {
    this.linkName = linkName;
    this.decorated = decorated;
    this.linkedEntityType = linkedEntityType;
  }

  public boolean matches(Entity entity) {
    for (Entity linked : entity.getLinks(linkName)) {
      if (decorated.matches(linked)) {
        return true;
      }
    }
    return false;
  }

  public String toString() {
    return linkName + "(" + linkedEntityType + ")";
  }
}
