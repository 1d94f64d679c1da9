/*
 * Re-emits a wrapped issue sequence with one moved issue placed right after a leading issue, or at
 * the front when there is no leading issue. The iterator keeps a one-item lookahead buffer and
 * skips the moved issue where it appears in the source. Iteration ends once the moved issue has
 * been emitted and the count limit is reached, or when the source runs out. At that point hasNext
 * writes the count back to the folder's numberOfOrdered property.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;

public class WatchFolderOrderedIssuesIterable implements Iterable<Entity> {
  private Iterable<Entity> wrappedIterable;
  private Entity watchFolder;
  private Entity moved;
  private Entity leading;

  public WatchFolderOrderedIssuesIterable(Iterable wrappedIterable, final Entity watchFolder, final Entity moved, final Entity leading) {
    this.wrappedIterable = wrappedIterable;
    this.watchFolder = watchFolder;
    this.moved = moved;
    this.leading = leading;
  }


  public ReorderIterator iterator() {
    return new WatchFolderOrderedIssuesIterable.BaseReorderIterator(wrappedIterable.iterator());
  }

  private class BaseReorderIterator implements ReorderIterator {
    protected Iterator<Entity> wrappedIterator;
    protected Entity buffer;
    protected int counter = 0;
    /**
     * The stored count plus one, which leaves room for the inserted moved issue. It drops by one
     * if the moved issue turns up in the source. For example, with a stored count of 3, leading L,
     * moved M and source A,L,B,M,C, the limit starts at 4, the output is A,L,M,B, it falls to 3
     * when M is skipped, and 4 is stored.
     */
    protected int numberOfOrdered = PrimitiveAssociationSemantics.<Integer>get(watchFolder, "numberOfOrdered", Integer.class, null) + 1;
    protected boolean done = false;
    protected boolean hasMoved = false;
    protected boolean hasLeading = false;

    protected BaseReorderIterator(Iterator wrappedIterator) {
      this.wrappedIterator = wrappedIterator;
      // With no leading issue, the moved issue is emitted first.
      if (EntityOperations.equals(leading, null)) {
        buffer = moved;
        hasMoved = true;
      } else {
        fillBuffer();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public boolean hasLeading() {
      return hasLeading;
    }

    public boolean hasMoved() {
      return hasMoved;
    }

    public boolean hasNext() {
      // An empty buffer before the moved issue has been emitted means the leading issue was never
      // found.
      if (EntityOperations.equals(buffer, null) && !(done)) {
        throw new LocalizedLogicException(new LocalizationObject("WatchFolderOrderedIssuesIterable.Could_not_find_an_entity_that_the_moved_one_should_trail_Either_you_ve_exceeded_the_max_limit_for_ordered_entities_or_you_re_working_on_an_outdated_snapshot", new Object[0]));
      }

      // hasNext has a side effect: each call that reports the end also stores the current counter.
      boolean finish = (done && counter >= numberOfOrdered) || EntityOperations.equals(buffer, null);
      if (finish) {
        PrimitiveAssociationSemantics.set(watchFolder, "numberOfOrdered", counter, Integer.class);
      }
      return !(finish);
    }

    protected boolean isLeading() {
      return EntityOperations.equals(buffer, leading);
    }

    public Entity next() {
      if (!(hasNext())) {
        throw new IllegalStateException(new LocalizationObject("WatchFolderOrderedIssuesIterable.No_next_element_is_available", new Object[0]).getLocalizedMessage());
      }

      counter++;
      if (EntityOperations.equals(buffer, moved)) {
        done = true;
      }

      // When the leading issue is returned, the moved issue takes the buffer so it comes out next.
      // The source is not advanced, so the item after the leading one is read later.
      if (isLeading()) {
        buffer = moved;
        hasMoved = true;
        return leading;
      }
      Entity ret = buffer;
      fillBuffer();
      return ret;
    }

    protected void findNext() {
      buffer = (wrappedIterator.hasNext() ?
        wrappedIterator.next()
        :
        null
      );
    }

    /**
     * The moved issue is skipped in its old place, and the limit drops because that issue is
     * already counted at its new position.
     */
    protected void onBufferEqualToMoved() {
      hasMoved = true;
      numberOfOrdered--;
      fillBuffer();
    }

    protected void fillBuffer() {
      findNext();
      if (EntityOperations.equals(buffer, moved)) {
        onBufferEqualToMoved();
      }
      if (EntityOperations.equals(buffer, leading)) {
        hasLeading = true;
      }
    }
  }

}
