/*
 * Sends MIME mail through a Spring JavaMailSender, with the sending done as a task on a
 * TaskExecutor. A caller gets a helper from createMimeMessageHelper, already filled with the
 * template message's defaults, completes it and passes it to send; the task then drops duplicate
 * recipients, adds custom headers and sends only if some recipient remains. The result goes to a
 * MessageSendListener: ok with the recipients as strings, or error with the MailException. The
 * sender, template and executor come through setters and have to be set before use, and init
 * registers content handlers in the default activation command map.
 */
package jetbrains.charisma.notifications.mail;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.api.notifications.MailSendListenerAdapter;
import jetbrains.youtrack.api.notifications.MailingService;
import jetbrains.youtrack.api.notifications.MessageSendListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.task.TaskExecutor;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailingServiceImpl implements MailingService {

  public static Log log = LogFactory.getLog(MailingServiceImpl.class);

  private JavaMailSender myMailSender;

  private SimpleMailMessage myTemplateMessage;

  private TaskExecutor myTaskExecutor;

  public MailingServiceImpl() {
  }

  public void setMailSender(JavaMailSender mailSender) {
    myMailSender = mailSender;
  }

  public void setTemplateMessage(SimpleMailMessage templateMessage) {
    myTemplateMessage = templateMessage;
  }

  public void setTaskExecutor(TaskExecutor taskExecutor) {
    myTaskExecutor = taskExecutor;
  }

  public void init() {
    // The cast throws ClassCastException if the default map is of another kind; each entry maps a
    // MIME type to a JavaMail content handler class.
    MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
    mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
    mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
    mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
    mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
    mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
    CommandMap.setDefaultCommandMap(mc);
  }

  public MimeMessageHelper createMimeMessageHelper() throws MessagingException  {
    // true asks for a multipart message, so attachments and inline parts can be added; UTF-8 is
    // the encoding for the text the helper sets.
    MimeMessageHelper helper = new MimeMessageHelper(myMailSender.createMimeMessage(), true, "UTF-8");
    MimeMailMessage mimeMailMessage = new MimeMailMessage(helper);
    // Copies whichever fields the template has set into the new message through the wrapper; the
    // helper is returned, not the wrapper.
    myTemplateMessage.copyTo(mimeMailMessage);
    return helper;
  }

  /**
   * Same as the three-argument send with a fresh MailSendListenerAdapter as the listener.
   */
  public void send(final MimeMessageHelper mailMessage, final Map<String, String> customHeaders) {

    send(mailMessage, customHeaders, new MailSendListenerAdapter());
  }

  public void send(final MimeMessageHelper messageHelper, final Map<String, String> customHeaders, final MessageSendListener mailSendListener) {
    // The work is handed to the executor, so the caller does not see the outcome; only
    // MailException reaches the listener's error, including the ones thrown in this task.
    myTaskExecutor.execute(new Runnable() {
      public void run() {
        try {
          MimeMessage mimeMessage = messageHelper.getMimeMessage();
          // Deduplication runs before recipients are read, so ok receives the reduced list.
          removeDuplicateAddresses(mimeMessage);
          addCustomHeaders(mimeMessage, customHeaders);
          Address[] allRecipients;
          try {
            allRecipients = mimeMessage.getAllRecipients();
          } catch (MessagingException e) {
            throw new MailSendException("Can't get all recipients");
          }
          // getAllRecipients gives null when no recipient header is set; in that case nothing is
          // sent and error receives the MailSendException below.
          if (allRecipients != null && allRecipients.length > 0) {
            myMailSender.send(mimeMessage);
            mailSendListener.ok(convert(allRecipients));
          } else {
            throw new MailSendException("Mail not sent. No recipients found.");
          }
        } catch (MailException e) {
          mailSendListener.error(e);
        }
      }

      private void addCustomHeaders(MimeMessage mimeMessage, Map<String, String> customHeaders) {
        try {
          if (customHeaders != null) {
            for (IMapping<String, String> entry : MapSequence.fromMap(customHeaders)) {
              mimeMessage.addHeader(entry.key(), entry.value());
            }
          }
        } catch (MessagingException e) {
          throw new MailSendException("Can't add custom headers");
        }
      }

      // Leaves each address in only one recipient field, preferring TO over CC over BCC, and the
      // sets also drop repeats within a field. Example: TO {a}, CC {a, b}, BCC {b, c} is rewritten
      // as TO {a}, CC {b}, BCC {c}.
      private void removeDuplicateAddresses(MimeMessage mimeMessage) {
        try {
          Set<Address> toAddresses = getRecipients(mimeMessage, Message.RecipientType.TO);
          Set<Address> ccAddresses = getRecipients(mimeMessage, Message.RecipientType.CC);
          Set<Address> bccAddresses = getRecipients(mimeMessage, Message.RecipientType.BCC);

          subtract(bccAddresses, toAddresses, ccAddresses);
          subtract(ccAddresses, toAddresses);

          setRecipients(mimeMessage, Message.RecipientType.TO, toAddresses);
          setRecipients(mimeMessage, Message.RecipientType.CC, ccAddresses);
          setRecipients(mimeMessage, Message.RecipientType.BCC, bccAddresses);
        } catch (MessagingException e) {
          throw new MailSendException("Can't remove duplicate addresses", e);
        }
      }

      // Turns each address into its toString form, keeping the order, for the listener.
      private String[] convert(Address[] addresses) {
        String[] converted = new String[addresses.length];
        for (int i = 0; i < addresses.length; ++i) {
          converted[i] = addresses[i].toString();
        }
        return converted;
      }

      private Set<Address> getRecipients(MimeMessage mimeMessage, Message.RecipientType type) throws MessagingException {
        Address[] addresses = mimeMessage.getRecipients(type);
        Set<Address> addressesSet;
        if (addresses != null && addresses.length > 0) {
          addressesSet = new HashSet<Address>(Arrays.asList(addresses));
        } else {
          // The empty set is immutable, but subtract never removes from it because it has nothing
          // to iterate.
          addressesSet = Collections.emptySet();
        }
        return addressesSet;
      }

      private void setRecipients(MimeMessage mimeMessage, Message.RecipientType type,
          Collection<Address> addresses) throws MessagingException {
        // null rather than an empty array makes setRecipients remove that header altogether.
        Address[] addressArray = null;
        if (!addresses.isEmpty()) {
          addressArray = addresses.toArray(new Address[addresses.size()]);
        }
        mimeMessage.setRecipients(type, addressArray);
      }

      // Removes from fromSet in place each address that any of the other sets contains; the
      // iterator's remove keeps the loop valid while the set shrinks.
      private void subtract(Set<Address> fromSet, Set<Address>... sets) {
        Iterator<Address> i = fromSet.iterator();
        while (i.hasNext()) {
          Address address = i.next();
          for (Set<Address> set : sets) {
            if (set.contains(address)) {
              i.remove();
              break;
            }
          }
        }
      }
    });
  }
}
