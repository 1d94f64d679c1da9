package jetbrains.youtrack.api.notifications;

/**
 * Told how the sending of a mail ended: sent to the recipients, or failed.
 */
public interface MessageSendListener {
  void ok(String[] recipients);

  void error(Exception exception);
}
