/*
 * Checks the settings the start writes: mail settings pointing at the test mailbox, and a base URL
 * derived from the served address. Values are read from the notificationsConfig entity in
 * transactions. They are then compared with the mail sender and template message beans, so the
 * entity and the beans must agree.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.RunningProgram;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import webr.framework.url.HostToBaseUrlConfiguration;

public class ConfigurationUtilTest extends RunningProgram {

  @Test
  public void theStartConfiguresMailAndTheBaseUrlFromTheSettings() {
    final Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
    Assert.assertEquals("127.0.0.1", inTransaction(() -> PrimitiveAssociationSemantics.get(config, "smtpHost", String.class, null)));
    // The port is the test mailbox's port, not a fixed one.
    Assert.assertEquals(mailbox.getPort(), (int) inTransaction(() -> PrimitiveAssociationSemantics.<Integer>get(config, "smtpPort", Integer.class, null)));
    Assert.assertTrue(inTransaction(() -> PrimitiveAssociationSemantics.<Boolean>get(config, "enableSmtp", Boolean.class, null)));
    Assert.assertFalse(inTransaction(() -> PrimitiveAssociationSemantics.<Boolean>get(config, "enableJabber", Boolean.class, null)));

    JavaMailSenderImpl sender = (JavaMailSenderImpl) ServiceLocator.getBean("mailSender2");
    Assert.assertEquals("127.0.0.1", sender.getHost());
    Assert.assertEquals(mailbox.getPort(), sender.getPort());
    // SMTP authentication is off; the property holds the string "false".
    Assert.assertEquals("false", sender.getJavaMailProperties().getProperty("mail.smtp.auth"));
    Assert.assertEquals(MAIL_FROM, ((SimpleMailMessage) ServiceLocator.getBean("templateMessage2")).getFrom());

    // without the setting, the base URL is the address served
    String served = "http://127.0.0.1:" + program.getPort();
    Assert.assertEquals(served, inTransaction(() -> PrimitiveAssociationSemantics.get(config, "baseUrl", String.class, null)));
    // The host-to-base-URL bean holds the same URL as the stored setting.
    Assert.assertEquals(served, ((HostToBaseUrlConfiguration) ServiceLocator.getBean("hostToBaseUrlConfiguration")).getBaseUrl());
  }
}
