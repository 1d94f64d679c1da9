package jetbrains.youtrack.api.notifications;

import java.util.Map;

import javax.mail.MessagingException;

import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Sends mail: a message is made from the template of the settings (the sender), filled in by the caller and sent
 * in the background with the given extra headers; the listener learns the outcome.
 */
public interface MailingService {
  MimeMessageHelper createMimeMessageHelper() throws MessagingException;

  void send(MimeMessageHelper messageHelper, Map<String, String> customHeaders);

  void send(MimeMessageHelper messageHelper, Map<String, String> customHeaders, MessageSendListener listener);
}
