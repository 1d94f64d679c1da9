/*
 * Lazily builds a Spring application context from a classpath XML file the first time a mailing
 * service is requested, then returns its "mailingService" bean on every call.
 */
package jetbrains.charisma.notifications.mail;

import jetbrains.youtrack.api.notifications.MailingService;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MailingServiceProvider {

  private static ApplicationContext applicationContext = null;

  private static void init() {
    applicationContext = new ClassPathXmlApplicationContext("jetbrains/mps/webr/notifications/runtime/spring/email.xml");
  }

  public static MailingService getMailingService() {
    if (applicationContext == null) {
      init();
    }
    return (MailingService) applicationContext.getBean("mailingService");
  }
}
