// Stand-in for the maker's query engine: the result of a query, evaluated anew on each iteration.
package jetbrains.exodus.query;

import com.jetbrains.teamsys.dnq.database.TransientEntityIterable;

import java.util.List;
import java.util.function.Supplier;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class TreeKeepingEntityIterable extends TransientEntityIterable {
  public TreeKeepingEntityIterable(Supplier<List<Entity>> query) {
    super(query);
  }

  /**
   * The result as it is now: EntityIterableBase.EMPTY when nothing matches.
   */
  public EntityIterable instantiate() {
    final List<Entity> result = toList();
    return result.isEmpty() ? EntityIterableBase.EMPTY : new TransientEntityIterable(() -> result);
  }
}
