package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

/**
 * A change of an issue, of one of its comments or attachments, at a moment.
 */
public interface Event {
  /**
   * What changed: the issue, a comment or an attachment.
   */
  Entity getTarget();

  long getTimestamp();
}
