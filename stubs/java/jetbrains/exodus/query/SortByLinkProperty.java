// Stand-in for the maker's query engine: sorts by a property of the entity a to-one link points to.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class SortByLinkProperty extends ComparableGetterSort {
  public SortByLinkProperty(NodeBase child, String linkedEntityType, final String propertyName, final String linkName, boolean ascending) {
    super(child, entity -> {
      Entity linked = entity.getLinks(linkName).getFirst();
      return linked == null ? null : linked.getProperty(propertyName);
    }, ascending);
  }
}
