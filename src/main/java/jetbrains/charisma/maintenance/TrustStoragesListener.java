/*
 * On each asynchronous update of a watched entity, reconfigures the secondary mail sender and its
 * template message through the configuration utility, using the host-to-base-URL configuration.
 * Neither the old nor the current entity value is read.
 */
package jetbrains.charisma.maintenance;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import webr.framework.url.HostToBaseUrlConfiguration;

public class TrustStoragesListener extends EntityAdapter<Entity> {
  @Override
  public void updatedAsync(Entity old, Entity current) {
    // The bean must be a JavaMailSenderImpl, or the cast throws ClassCastException.
    JavaMailSenderImpl mailSender = (JavaMailSenderImpl) ((JavaMailSender) ServiceLocator.getBean("mailSender2"));
    SimpleMailMessage templateMessage = (SimpleMailMessage) ServiceLocator.getBean("templateMessage2");
    HostToBaseUrlConfiguration hostToBaseUrlConfiguration = (HostToBaseUrlConfiguration) ServiceLocator.getBean("hostToBaseUrlConfiguration");
    ConfigurationUtil.configureMailSender(mailSender, templateMessage, hostToBaseUrlConfiguration);
  }
}
