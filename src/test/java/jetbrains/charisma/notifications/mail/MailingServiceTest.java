/*
 * Checks the mailing service's send path against the test mailbox. Results are observed through a
 * listener from mailSendListenerFactory, whose two callbacks complete futures. The test waits on
 * each future for at most ten seconds, so a send that never calls back fails instead of hanging.
 * One test sends to To and Cc with an extra header; the other sends with no recipients and expects
 * the failure callback.
 */
package jetbrains.charisma.notifications.mail;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jetbrains.charisma.RunningProgram;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.notifications.MailSendListenerFactory;
import jetbrains.youtrack.api.notifications.MailingService;
import jetbrains.youtrack.api.notifications.MessageSendListener;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailingServiceTest extends RunningProgram {

  // a listener whose callbacks complete the futures
  private static MessageSendListener listener(final CompletableFuture<String[]> sent, final CompletableFuture<Exception> failed) {
    // The first closure receives the recipients the mail went to; the second receives the
    // exception of a failed send.
    return ((MailSendListenerFactory) ServiceLocator.getBean("mailSendListenerFactory")).createContainerAwareListener(new _FunctionTypes._void_P1_E0<String[]>() {
      public void invoke(String[] recipients) {
        sent.complete(recipients);
      }
    }, new _FunctionTypes._void_P1_E0<Exception>() {
      public void invoke(Exception e) {
        failed.complete(e);
      }
    });
  }

  @Test
  public void aMailReachesItsRecipientsFromTheSenderOfTheSettings() throws Exception {
    MailingService mailing = MailingServiceProvider.getMailingService();
    MimeMessageHelper message = mailing.createMimeMessageHelper();
    message.setTo("mail.to@127.0.0.1");
    message.setCc(new String[]{"mail.cc@127.0.0.1", "mail.to@127.0.0.1"});
    message.setSubject("Weekly report");
    message.setText("Nothing happened this week");
    CompletableFuture<String[]> sent = new CompletableFuture<String[]>();
    // The map adds an X-Report header, which is checked below in the raw text of the received
    // mail.
    mailing.send(message, Collections.singletonMap("X-Report", "weekly"), listener(sent, new CompletableFuture<Exception>()));

    // the address given twice gets the mail once
    Assert.assertEquals(2, sent.get(10, TimeUnit.SECONDS).length);
    String mail = mailbox.await("mail.to@127.0.0.1", "Nothing happened this week", 10000);
    Assert.assertNotNull(mail);
    Assert.assertTrue(mail, mail.contains("From: " + MAIL_FROM));
    Assert.assertTrue(mail, mail.contains("Subject: Weekly report"));
    Assert.assertTrue(mail, mail.contains("X-Report: weekly"));
    Assert.assertNotNull(mailbox.await("mail.cc@127.0.0.1", "Nothing happened this week", 10000));
  }

  @Test
  public void aMailWithoutRecipientsIsNotSent() throws Exception {
    MailingService mailing = MailingServiceProvider.getMailingService();
    MimeMessageHelper message = mailing.createMimeMessageHelper();
    message.setSubject("To nobody");
    message.setText("Lost");
    CompletableFuture<String[]> sent = new CompletableFuture<String[]>();
    CompletableFuture<Exception> failed = new CompletableFuture<Exception>();
    // No extra headers are passed: the map is null.
    mailing.send(message, null, listener(sent, failed));

    Assert.assertEquals("Mail not sent. No recipients found.", failed.get(10, TimeUnit.SECONDS).getMessage());
    // The success future stays incomplete: only the failure callback ran.
    Assert.assertFalse(sent.isDone());
  }
}
