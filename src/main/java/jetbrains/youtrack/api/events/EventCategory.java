package jetbrains.youtrack.api.events;

/**
 * What events are about, so that each kind gets its renderer.
 */
public enum EventCategory {
  ISSUE,
  COMMENT,
  ATTACHMENT,
  LINK
}
