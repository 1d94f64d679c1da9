/*
 * Yields entities in the order of a property index, re-sorting each run of equal property values
 * by the entities' positions in a source iterable, which makes the sort stable. getRightOrder
 * records source positions once per iterator, and StableSortIterator walks the index, groups equal
 * values into a priority queue keyed by those positions, then drains source entities absent from
 * the index in source order, with a null source entry last. An optional listener hears about ids
 * ordered from the index.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.PriorityQueue;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.PropertyValueIterator;
import jetbrains.youtrack.api.parser.OrderedEntitiesListener;

import org.jetbrains.annotations.NotNull;

public class InMemoryStableSortIterable implements Iterable<Entity> {
  @NotNull
  private final EntityIterableBase propIndex;
  private final Iterable<Entity> source;
  private final int sourceTypeId;
  private final PersistentEntityStore persistentStore;
  private final TransientEntityStore transientStore;
  private final OrderedEntitiesListener callback;

  public InMemoryStableSortIterable(PersistentEntityStore persistentStore, TransientEntityStore transientStore, @NotNull final EntityIterableBase propIndex, Iterable<Entity> source, int sourceTypeId, OrderedEntitiesListener callback) {
    this.persistentStore = persistentStore;
    this.transientStore = transientStore;
    this.propIndex = propIndex;
    this.source = source;
    this.sourceTypeId = sourceTypeId;
    this.callback = callback;
  }

  public Iterable<Entity> getSource() {
    return source;
  }

  @Override
  public Iterator<Entity> iterator() {
    return new InMemoryStableSortIterable.StableSortIterator((PropertyValueIterator) propIndex.iterator(), transientStore.getThreadSession());
  }

  @NotNull
  private Map<EntityId, Integer> getRightOrder() {
    Map<EntityId, Integer> result = new LinkedHashMap<EntityId, Integer>();
    int position = 0;
    Iterator<Entity> sorted = source.iterator();
    while (sorted.hasNext()) {
      Entity entity = sorted.next();
      if (EntityOperations.equals(entity, null)) {
        result.put(null, ++position);
      } else {
        EntityId entityId = entity.getId();
        if (sourceTypeId == entityId.getTypeId()) {
          result.put(entityId, ++position);
        }
      }
    }
    return result;
  }

  private final class StableSortIterator implements Iterator<Entity> {
    private final TransientStoreSession session;
    @NotNull
    private final PropertyValueIterator propertyValueIterator;
    private final PriorityQueue<EntityId> sameValueQueue;
    private final Map<EntityId, Integer> rightOrder;
    private EntityId nextId;
    private Comparable lastValue;
    private EntityId lastEntityId;
    private boolean hasNext;
    private boolean hasNextValid;
    private boolean customOrderFinished = false;

    private StableSortIterator(PropertyValueIterator propertyValueIterator, TransientStoreSession session) {
      this.propertyValueIterator = propertyValueIterator;
      this.session = session;
      // The comparator reads rightOrder, assigned just below, only when ids are offered, so it
      // sees the filled map; polled ids are removed from the map only after they leave the queue.
      this.sameValueQueue = new PriorityQueue<EntityId>(4, new Comparator<EntityId>() {
        @Override
        public int compare(EntityId o1, EntityId o2) {
          return rightOrder.get(o1) - rightOrder.get(o2);
        }
      });
      this.rightOrder = InMemoryStableSortIterable.this.getRightOrder();
      this.nextId = null;
      this.lastValue = null;
      this.lastEntityId = null;
    }

    public boolean hasNext() {
      if (!hasNextValid) {
        hasNext = hasNextImpl();
        hasNextValid = true;
      }
      return hasNext;
    }

    public Entity next() {
      // A null result means iteration ended, the source held a null entity, or the id no longer
      // resolves in the persistent store; the result is wrapped in the caller thread's session.
      EntityId resultId = hasNext() ? nextId : null;
      hasNextValid = false;
      callbackIfNeeded();
      if (resultId == null)
        return null;
      Entity resultEntity = persistentStore.getEntity(resultId);
      if (EntityOperations.equals(resultEntity, null))
        return null;
      return resultId == null ? null : session.newEntity(resultEntity);
    }

    /**
     * Example: source A, B, C (positions 1, 2, 3), index C=1, A=1, B=2. C and A form one group and
     * come out as A then C; B, whose value differs, is carried over and returned on a later call.
     */
    protected boolean hasNextImpl() {
      final PriorityQueue<EntityId> sameValueQueue = this.sameValueQueue;
      Map<EntityId, Integer> rightOrder = this.rightOrder;
      if (sameValueQueue.isEmpty()) {
        Comparable lastValue = this.lastValue;
        if (lastValue != null) {
          // The id that ended the previous group starts this one; the local lastValue keeps its
          // value for comparison.
          sameValueQueue.offer(this.lastEntityId);
          this.lastValue = null;
          this.lastEntityId = null;
        }
        while (propertyValueIterator.hasNext()) {
          EntityId nextId = propertyValueIterator.nextId();
          if (rightOrder.containsKey(nextId)) {
            final Comparable currentValue = propertyValueIterator.currentValue();
            // A null value, or no value to compare against yet, also joins the current group.
            if (currentValue == null || lastValue == null || lastValue.compareTo(currentValue) == 0) {
              lastValue = currentValue;
              sameValueQueue.offer(nextId);
            } else {
              this.lastValue = currentValue;
              this.lastEntityId = nextId;
              break;
            }
          }
        }
      }
      while (true) {
        if (!sameValueQueue.isEmpty()) {
          EntityId id = sameValueQueue.poll();
          this.nextId = id;
          // Removing the id leaves in rightOrder only source entities not yet returned.
          rightOrder.remove(id);
          return true;
        } else {
          // With the index exhausted, only a lone null key remains, and it is returned once as a
          // null entity before iteration ends.
          if (rightOrder.isEmpty() || (rightOrder.size() == 1 && rightOrder.containsKey(null))) {
            if (rightOrder.containsKey(null)) {
              rightOrder.remove(null);
              this.nextId = null;
              return true;
            } else {
              return false;
            }
          } else {
            // Source entities never met in the index follow, ordered by source position through
            // the queue.
            for (final EntityId entityId : rightOrder.keySet()) {
              if (entityId != null) {
                sameValueQueue.offer(entityId);
              }
            }
          }
        }
      }
    }

    /**
     * Once no group is carried over from the index, the listener is told about this last id and
     * then no more.
     */
    private void callbackIfNeeded() {
      if (callback != null && !customOrderFinished) {
        if (lastEntityId == null || lastValue == null) {
          customOrderFinished = true;
        }
        if (nextId != null) {
          callback.onEntityOrdered(nextId);
        }
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
