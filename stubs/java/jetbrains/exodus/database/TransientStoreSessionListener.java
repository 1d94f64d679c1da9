// Stand-in for the maker's transient store: listener of the flushes of every session, in registration order.
package jetbrains.exodus.database;

import java.util.Set;

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;

public interface TransientStoreSessionListener {
  void beforeFlushBeforeConstraints(TransientStoreSession session, Set<TransientEntityChange> changes);

  void beforeFlushAfterConstraints(TransientStoreSession session, Set<TransientEntityChange> changes);

  void afterConstraintsFail(TransientStoreSession session, Set<DataIntegrityViolationException> violations);

  void flushed(TransientStoreSession session, Set<TransientEntityChange> changes);
}
