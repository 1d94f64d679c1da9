// Stand-in for the maker's entity store: thrown when an entity asked for no longer exists.
package jetbrains.exodus.entitystore;

public class EntityRemovedInDatabaseException extends RuntimeException {
  public EntityRemovedInDatabaseException(String message) {
    super(message);
  }
}
