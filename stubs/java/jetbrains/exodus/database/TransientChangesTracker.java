// Stand-in for the maker's transient store: the changes of a session not yet flushed.
package jetbrains.exodus.database;

import java.util.Set;

public interface TransientChangesTracker {
  Set<TransientEntityChange> getChangesDescription();
}
