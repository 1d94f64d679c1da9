// Stand-in for the maker's entity store: an iterator over entity ids together with a property value of each.
package jetbrains.exodus.entitystore.iterate;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;

public interface PropertyValueIterator extends EntityIterator {
  EntityId nextId();

  Comparable currentValue();
}
