package jetbrains.youtrack.api.notifications;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A listener of mail sending that logs the outcome; subclasses add what they do after it.
 */
public class MailSendListenerAdapter implements MessageSendListener {
  protected static Log log = LogFactory.getLog(MailSendListenerAdapter.class);

  public void ok(String[] recipients) {
    if (log.isDebugEnabled()) {
      log.debug("Mail sent to " + Arrays.toString(recipients));
    }
  }

  public void error(Exception exception) {
    if (log.isWarnEnabled()) {
      log.warn("Mail not sent: " + exception.getMessage());
    }
  }
}
