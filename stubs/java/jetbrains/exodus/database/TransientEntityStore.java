// Stand-in for the maker's transient store: the entity store as the program uses it, one session per thread.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntityStore {
  TransientStoreSession getThreadSession();

  void addListener(TransientStoreSessionListener listener);

  boolean entityTypeExists(String entityType);

  void renameEntityTypeRefactoring(String oldEntityTypeName, String newEntityTypeName);

  void deleteEntityTypeRefactoring(String entityType);

  void deleteLinksRefactoring(Entity entity, String linkName);
}
