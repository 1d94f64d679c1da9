// Stand-in for the maker's query engine: sorts by a property.
package jetbrains.exodus.query;

public class SortByProperty extends ComparableGetterSort {
  public SortByProperty(NodeBase child, final String propertyName, boolean ascending) {
    super(child, entity -> entity.getProperty(propertyName), ascending);
  }
}
