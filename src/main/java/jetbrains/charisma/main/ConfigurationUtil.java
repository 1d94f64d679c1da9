/*
 * Static helpers for application settings. parseConfiguration applies a map of configuration
 * parameters to the "notificationsConfig" entity in one transaction and then checks its SMTP and
 * Jabber settings. findOrCreateNotificationsConfig creates that entity on first use.
 * configureMailSender copies its SMTP settings into a JavaMail sender, a message template and the
 * base URL setting. The remaining methods read system properties for hosted mode, test mode and
 * the support address. The validators throw IllegalArgumentException with a localized message for
 * the first missing setting they find, so a caller sees one problem per call.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import webr.framework.controller.CentralManager;
import webr.framework.url.HostToBaseUrlConfiguration;

public class ConfigurationUtil {
  /**
   * Name of the test-mode system property. isTestMode reads it with Boolean.getBoolean, so only
   * the text "true" in any letter case turns test mode on.
   */
  public static final String TEST_MODE = "jetbrains.youtrack.testMode";

  private final static String SUPPORT_EMAIL_PROPERTY = "jetbrains.youtrack.support.email";

  private final static String HOSTED_SUPPORT_EMAIL_DEFAULT = "cloud-help@vendor.example";
  private final static String SUPPORT_EMAIL_DEFAULT = "feedback@vendor.example";
  public final static int MAX_TIMEOUT_FOR_HOSTED_YOUTRACK = 60;
  public static String FILE_UPLOAD_UPPER_LIMIT = "jetbrains.youtrack.fileUploadUpperLimit";
  protected static Log log = LogFactory.getLog(ConfigurationUtil.class);

  public ConfigurationUtil() {
  }

  /**
   * Applies every ConfigurationParameter to the entity inside one _Txn.run. A parameter that
   * throws is logged and skipped, so the others still apply. The SMTP and Jabber checks run
   * afterwards, and an IllegalArgumentException from them leaves the transaction body.
   */
  public static void parseConfiguration(final Map<String, String> params) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity nc = (Entity) ServiceLocator.getBean("notificationsConfig");
        // values() yields the enum constants in declaration order, so parameters are applied in
        // that fixed order each time.
        for (ConfigurationParameter cp : Sequence.fromIterable(Sequence.<ConfigurationParameter>fromArray(ConfigurationParameter.values()))) {
          try {
            if (log.isTraceEnabled()) {
              // getKey returns an array, so Arrays.toString is needed to log it readably.
              log.trace("Apply config parameter [" + Arrays.toString(cp.getKey()) + "]");
            }
            cp.apply(params, nc);
          } catch (Exception e) {
            if (log.isErrorEnabled()) {
              log.error("Error appling config parameter", e);
            }
          }
        }

        // The checks run only after all parameters are applied, so they judge the combined result.
        // For example, SMTP enabled by one key and its host given by another is checked as a
        // whole.
        ConfigurationUtil.validateSmtpConfig(nc);
        ConfigurationUtil.validateJabberConfig(nc);
      }
    });
  }

  /**
   * The entity of the bean "notificationsConfig" (mail and Jabber settings, base URL): the one there is, made
   * on the first call with SMTP and Jabber off and no ports, so that the settings give them (ConfigurationParameter
   * fills in only what is unset).
   */
  public static Entity findOrCreateNotificationsConfig() {
    return _Txn.evalNew(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return new DnqUtils.QueryingEntityCreator("NotificationsConfig") {
          public void created(Entity nc) {
            PrimitiveAssociationSemantics.set(nc, "enableSmtp", false, Boolean.class);
            PrimitiveAssociationSemantics.set(nc, "enableJabber", false, Boolean.class);
          }
        }.create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
      }
    });
  }

  /**
   * Sets the mail sender and the template of messages from the SMTP settings of the notifications config: host,
   * port, protocol (SMTPS, or STARTTLS for SMTP+TLS), login unless anonymous, the sender and envelope addresses;
   * and the base URL of links written outside a request.
   */
  public static void configureMailSender(final JavaMailSenderImpl mailSender, final SimpleMailMessage templateMessage, final HostToBaseUrlConfiguration hostToBaseUrlConfiguration) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity nc = (Entity) ServiceLocator.getBean("notificationsConfig");
        Entity protocol = AssociationSemantics.getToOne(nc, "mailProtocol");
        // When no protocol value is stored, the name falls back to "smtp". The name is then the
        // middle part of every JavaMail key below, for example "mail.smtps.auth" when the name is
        // "smtps".
        String protocolName = (String) PrimitiveAssociationSemantics.get(protocol, "protocol", String.class, "smtp");
        boolean anonymous = (Boolean) PrimitiveAssociationSemantics.get(nc, "smtpAnonymous", Boolean.class, null);
        mailSender.setHost((String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null));
        int port = (Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null);
        // A port of zero or below skips setPort, so the sender keeps the port it already had.
        if (port > 0) {
          mailSender.setPort(port);
        }
        mailSender.setProtocol(protocolName);
        // In anonymous mode the login and password are set to null, not just left alone. This
        // clears any credentials from an earlier call on the same sender.
        mailSender.setUsername(anonymous ? null : (String) PrimitiveAssociationSemantics.get(nc, "smtpLogin", String.class, null));
        mailSender.setPassword(anonymous ? null : (String) PrimitiveAssociationSemantics.get(nc, "smtpPassword", String.class, null));
        Properties properties = new Properties();
        // Authentication is turned on only when the mode is not anonymous and a login is set. For
        // example, anonymous=false with no stored login writes "false".
        properties.setProperty("mail." + protocolName + ".auth", String.valueOf(!(anonymous) && mailSender.getUsername() != null));
        // STARTTLS is enabled only when the protocol's presentation text is exactly "SMTP+TLS".
        // Any other presentation, or none, writes "false".
        properties.setProperty("mail." + protocolName + ".starttls.enable", String.valueOf("SMTP+TLS".equals(PrimitiveAssociationSemantics.get(protocol, "presentation", String.class, null))));
        String envelopeFrom = (String) PrimitiveAssociationSemantics.get(nc, "smtpEnvelopeFrom", String.class, null);
        // An empty or missing envelope sender adds no ".from" key, and JavaMail then chooses the
        // envelope sender by its own default.
        if (envelopeFrom != null && envelopeFrom.length() > 0) {
          properties.setProperty("mail." + protocolName + ".from", envelopeFrom);
        }
        // setJavaMailProperties replaces the whole property set. Keys written by an earlier call,
        // such as a ".from" for another protocol name, are therefore dropped.
        mailSender.setJavaMailProperties(properties);
        templateMessage.setFrom((String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null));
        String baseUrl = (String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null);
        // An empty base URL leaves the host configuration's current base URL unchanged.
        if (!(isBaseUrlEmpty(baseUrl))) {
          hostToBaseUrlConfiguration.setBaseUrl(baseUrl);
        }
      }
    });
  }

  /**
   * Checks run only when Jabber is enabled, and they are skipped on a hosted instance whose
   * defaultJabber flag is set. The order is server, login, password, then a port above zero. For
   * example, an enabled setup with an empty server and port 0 reports only the missing server.
   */
  public static void validateJabberConfig(Entity nc) {
    if ((Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null) && !(isYoutrackHosted() && (Boolean) PrimitiveAssociationSemantics.get(nc, "defaultJabber", Boolean.class, null))) {
      if (isJabberServerEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_server_is_required"));
      } else if (isJabberLoginEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_from_is_required"));
      } else if (isJabberPasswordEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_password_is_required"));
      } else if (((Integer) PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null)) <= 0) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_port_is_required"));
      }
    }
  }

  /**
   * Follows the same pattern as the Jabber check: skipped when SMTP is disabled, or when hosted
   * with defaultSmtp set. Otherwise it requires the host, then the sender address, then a port
   * above zero. Login and password are not checked here; configureMailSender turns authentication
   * off when no login is stored.
   */
  public static void validateSmtpConfig(Entity nc) {
    if ((Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null) && !(isYoutrackHosted() && (Boolean) PrimitiveAssociationSemantics.get(nc, "defaultSmtp", Boolean.class, null))) {
      if (isSmtpHostEmpty((String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.SMTP_host_is_required"));
      } else if (isSmtpFromEmpty((String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.SMTP_from_is_required"));
      } else if (((Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null)) <= 0) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.SMTP_port_is_required"));
      }
    }
  }

  public static void validateBaseUrl(Entity nc) {
    if (isBaseUrlEmpty((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null))) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Base_URL_must_be_not_empty"));
    } else if (((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null)).endsWith("/") || ((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null)).endsWith("\\")) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Base_URL_can_t_end_with_a_slash"));
    }
  }

  /**
   * The system property is read on every call, so a value set at runtime takes effect at once. An
   * unset property means the instance is not hosted.
   */
  public static boolean isYoutrackHosted() {
    return Boolean.getBoolean("jetbrains.youtrack.hosted");
  }

  /**
   * Picks the hosted or the standard default address first; the support email system property,
   * when set, overrides either one.
   */
  public static String getSupportEmail() {
    String supportEmail = ConfigurationUtil.isYoutrackHosted() ? ConfigurationUtil.HOSTED_SUPPORT_EMAIL_DEFAULT : SUPPORT_EMAIL_DEFAULT;
    supportEmail = System.getProperty(SUPPORT_EMAIL_PROPERTY, supportEmail);
    return supportEmail;
  }

  /**
   * Builds the support link with the application version as a query value. Hosted instances also
   * get a hostedInstance parameter carrying the domain text, which is stored as a blob on the
   * application metadata bean.
   */
  public static String getSupportUrl() {
    StringBuilder sb = new StringBuilder("http://www.vendor.example/support/app?version=");
    sb.append(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion());
    if (isYoutrackHosted()) {
      sb.append("&hostedInstance=" + PrimitiveAssociationSemantics.getBlobAsString((Entity) ServiceLocator.getBean("applicationMetaData"), "domain"));
    }
    return sb.toString();
  }

  public static boolean isTestMode() {
    return Boolean.getBoolean(TEST_MODE);
  }

  /**
   * Writes "true" or "false" to the property read by isTestMode. Because system properties are
   * JVM-wide, the change is seen by every thread.
   */
  public static void setTestMode(boolean testMode) {
    System.setProperty(TEST_MODE, testMode + "");
  }

  /**
   * This check and the five after it treat null and "" the same way. A string made only of spaces
   * counts as not empty.
   */
  public static boolean isJabberServerEmpty(String value) {
    return ((value == null) || (value.length() == 0));
  }

  public static boolean isJabberLoginEmpty(String value) {
    return ((value == null) || (value.length() == 0));
  }

  public static boolean isJabberPasswordEmpty(String value) {
    return ((value == null) || (value.length() == 0));
  }

  public static boolean isSmtpHostEmpty(String value) {
    return ((value == null) || (value.length() == 0));
  }

  public static boolean isSmtpFromEmpty(String value) {
    return ((value == null) || (value.length() == 0));
  }

  public static boolean isBaseUrlEmpty(String value) {
    return ((value == null) || (value.length() == 0));
  }
}
