// Stand-in for the maker's entity store: an iterator over entities; disposing it ends the iteration.
package jetbrains.exodus.entitystore.iterate;

import java.util.Collections;
import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterator;

public class EntityIteratorBase implements EntityIterator {
  private Iterator<Entity> iterator;

  public EntityIteratorBase(Iterator<Entity> iterator) {
    this.iterator = iterator;
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  public Entity next() {
    return iterator.next();
  }

  public boolean shouldBeDisposed() {
    return iterator.hasNext();
  }

  public void dispose() {
    iterator = Collections.emptyIterator();
  }

  public void disposeIfShouldBe() {
    if (shouldBeDisposed()) {
      dispose();
    }
  }
}
