/*
 * Lazily walks each to-many association of one issue named in a map, yielding one value per linked
 * issue. Every iterator() call gets its own cursor over the map's key set. For each name it
 * fetches the associated entities and skips names with none. Each entity, cast to Issue, goes to
 * the subclass's transform together with that name's link prototype and outward flag. Values come
 * grouped by association, in key-set order.
 */
package jetbrains.charisma.links.iterable;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import jetbrains.charisma.links.persistent.Link_Direction;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public abstract class LinksIterable<T> implements Iterable<T> {

    /**
     * Maps an association name to its link prototype and direction; only the key set and lookups
     * by those keys are used.
     */
    private Map<String,Link_Direction> associations;
    protected final Entity fromIssue;

    public LinksIterable(@NotNull final Entity fromIssue, @NotNull Map<String,Link_Direction> associations) {
        this.associations = associations;
        this.fromIssue = fromIssue;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // Current association name with its unconsumed entities; null before the first hasNext
            // and once all names are used up.
            private Pair<String, Iterator<Entity>> associationEntityIterator = null;
            
            private Iterator<String> associationNameIterator = SetSequence.fromSet(MapSequence.fromMap(associations).keySet()).iterator();

            @Override
            public boolean hasNext() {
                // Advances only when there is no current association or it is spent, so repeated
                // hasNext calls never skip entities.
                if (associationEntityIterator == null || !associationEntityIterator.getSecond().hasNext()) {
                    findNextAssociationEntityIterator();
                }
                return associationEntityIterator != null && associationEntityIterator.getSecond().hasNext();
            }

            private void findNextAssociationEntityIterator() {
                associationEntityIterator = null;
                // Loops past associations with no entities; if every remaining one is empty, the
                // field stays null and hasNext reports false.
                while (associationEntityIterator == null && associationNameIterator.hasNext()) {
                    String nextAssociationName = associationNameIterator.next();
                    Iterator<Entity> it = AssociationSemantics.getToMany(fromIssue, nextAssociationName).iterator();
                    if (it.hasNext()) {
                        associationEntityIterator = new Pair<String, Iterator<Entity>>(nextAssociationName, it);
                    }
                }
            }

            @Override
            public T next() {
                // Calling hasNext here also moves the cursor to the next non-empty association
                // when the current one is exhausted.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Iterator<Entity> it = associationEntityIterator.getSecond();
                Entity oppositeIssue = DnqUtils.cast(it.next(), "Issue");
                String currentAssociationName = associationEntityIterator.getFirst();
                Link_Direction direction = MapSequence.fromMap(associations).get(currentAssociationName);
                return transform(oppositeIssue, direction.linkPrototype(), currentAssociationName, direction.outward());
            }
            
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
            
        };
    }

    protected abstract T transform(Entity targetIssue, Entity linkPrototype, String name, boolean outward);

}
