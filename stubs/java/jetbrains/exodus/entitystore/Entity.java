// Stand-in for the maker's entity store: a handle of a stored object (equal handles for the same object).
package jetbrains.exodus.entitystore;

public interface Entity {
  EntityId getId();

  String getType();

  String toIdString();

  Comparable getProperty(String propertyName);

  EntityIterable getLinks(String linkName);

  void addLink(String linkName, Entity target);

  void deleteLinks(String linkName);
}
