// Stand-in for the maker's transient store: an entity was removed while being used.
package jetbrains.exodus.database.exceptions;

public class EntityRemovedException extends RuntimeException {
}
