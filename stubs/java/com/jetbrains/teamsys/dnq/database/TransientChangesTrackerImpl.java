// Stand-in for the maker's transient store: the changes of a session not yet flushed.
package com.jetbrains.teamsys.dnq.database;

import java.util.Set;

import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntityChange;

public class TransientChangesTrackerImpl implements TransientChangesTracker {
  private final TransientSessionImpl session;

  public TransientChangesTrackerImpl(TransientSessionImpl session) {
    this.session = session;
  }

  /**
   * A new set on each call: the caller may change it.
   */
  public Set<TransientEntityChange> getChangesDescription() {
    return session.describeChanges();
  }
}
