// Stand-in for the maker's store environment: the storage under the entity store.
package jetbrains.exodus.env;

public interface Environment {
  void suspendGC();

  void resumeGC();
}
