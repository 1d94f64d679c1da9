// Stand-in for the maker's entity store: a sequence of entities.
package jetbrains.exodus.entitystore;

public interface EntityIterable extends Iterable<Entity> {
  EntityIterator iterator();

  Entity getFirst();
}
