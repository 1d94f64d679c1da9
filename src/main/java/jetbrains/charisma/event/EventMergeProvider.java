package jetbrains.charisma.event;

import jetbrains.charisma.smartui.comments.CommentWithEvent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;

public interface EventMergeProvider {
  long getMergeIdleTime();

  /**
   * The newest event recorded, or null.
   */
  Event getLastEvent();

  /**
   * The comments of the issue, newest first, each with the events of the issue that happened with it (within
   * the merge idle time after it).
   */
  Iterable<CommentWithEvent> getReverseCommentsWithEvents(Entity issue);
}
