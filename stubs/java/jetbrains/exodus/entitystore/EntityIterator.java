// Stand-in for the maker's entity store: an iterator over entities that can be released early.
package jetbrains.exodus.entitystore;

import java.util.Iterator;

public interface EntityIterator extends Iterator<Entity> {
  boolean shouldBeDisposed();

  void dispose();
}
