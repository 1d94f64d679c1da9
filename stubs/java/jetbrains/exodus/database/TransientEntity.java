// Stand-in for the maker's transient store: an entity as seen in a session.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntity extends Entity {
}
