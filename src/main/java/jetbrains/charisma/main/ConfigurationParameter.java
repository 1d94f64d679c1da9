/*
 * Copies named configuration values, read from servlet context init parameters or JVM system
 * properties, onto the notification-configuration entity passed in, the application metadata bean,
 * or the root user. Each enum constant pairs an apply closure that writes the value with a check
 * closure that decides, from the entity's current state, whether the write may happen.
 * apply(params, config) picks a value from the constant's keys, runs the check unless the
 * ignore-checks system property is true, and then writes. getParameter is the shared lookup behind
 * STRATEGY and getServletInitParams, so a map built by the latter can be fed straight back into
 * apply.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.exodus.ConfigurationStrategy;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.persistent.MailSendProtocolImpl;
import jetbrains.charisma.persistence.user.UserImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.WebLocalScope;

/**
 * Constants use one of two forms: an apply closure plus a check closure that both receive the
 * entity, or a single-argument apply that ignores the entity and is never blocked by a check.
 */
public enum  ConfigurationParameter {
  /**
   * The value is written, logged together with the previous base URL, and then passed to
   * ConfigurationUtil.validateBaseUrl; validation runs after the set so it sees the new value.
   */
  BASE_URL(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      if (log.isInfoEnabled()) {
        log.info("Base url updated from config parameters " + PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null) + " -> " + value);
      }
      PrimitiveAssociationSemantics.set(nc, "baseUrl", value, String.class);
      ConfigurationUtil.validateBaseUrl(nc);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      // On a hosted deployment an existing base URL is kept. For example, hosted with baseUrl "x"
      // gives false and the write is skipped, while a deployment that is not hosted always gets
      // true.
      return !(ConfigurationUtil.isYoutrackHosted()) || isEmpty((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null));
    }
  }, "baseUrl", "jetbrains.youtrack.baseUrl"),
  /**
   * Single-argument form, so it is always applied when a key has a value; the value is stored as a
   * blob on the applicationMetaData bean rather than on the entity passed to apply.
   */
  DOMAIN(new _FunctionTypes._void_P1_E0<String>() {

    public void invoke(String value) {
      PrimitiveAssociationSemantics.setBlob((Entity) ServiceLocator.getBean("applicationMetaData"), "domain", value);
    }
  }, "domain"),
  /**
   * The password is stored through setHashed, and nothing is written when UserImpl.findRoot
   * returns no root user.
   */
  ROOT_PASSWORD(new _FunctionTypes._void_P1_E0<String>() {

    public void invoke(String value) {
      Entity root = UserImpl.findRoot();
      if (!(EntityOperations.equals(root, null))) {
        PrimitiveAssociationSemantics.setHashed(root, "password", value);
      }
    }
  }, "overrideRootPassword", "jetbrains.youtrack.overrideRootPassword"),
  /**
   * Three keys share this parameter; apply keeps the last one in the list that has a value, so
   * jetbrains.youtrack.enableSmtp wins over jetbrains.youtrack.notification.enableSmtp when both
   * are set.
   */
  ENABLE_SMTP(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "enableSmtp", Boolean.parseBoolean(value), Boolean.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      // Writes are allowed only while SMTP is currently disabled: false in the entity lets the
      // value through, true blocks it.
      return !(Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null);
    }
  }, "enableSmtp", "jetbrains.youtrack.notification.enableSmtp", "jetbrains.youtrack.enableSmtp"),
  DEFAULT_SMTP(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "defaultSmtp", Boolean.parseBoolean(value), Boolean.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      // The check looks at the application metadata, not the entity: it passes only on a hosted
      // deployment whose setupComplete flag is still false.
      return ConfigurationUtil.isYoutrackHosted() && !(Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null);
    }
  }, "defaultSmtp", "jetbrains.youtrack.notification.defaultSmtp", "jetbrains.youtrack.defaultSmtp"),
  SMTP_HOST(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpHost", value, String.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      // Fill-in-if-blank rule: only a deployment that is not hosted, and only while smtpHost is
      // null or "", takes the configured host.
      return !ConfigurationUtil.isYoutrackHosted() && isEmpty((String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null));
    }
  }, "smtpHost", "jetbrains.youtrack.smtpHost"),
  SMTP_PORT(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      // A value that is not an integer makes Integer.parseInt throw NumberFormatException out of
      // apply.
      PrimitiveAssociationSemantics.set(nc, "smtpPort", Integer.parseInt(value), Integer.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      // Unlike most SMTP fields, hosting is not considered here; a stored port of 0 lets the value
      // through, while 25 blocks it.
      return (Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null) <= 0;
    }
  }, "smtpPort", "jetbrains.youtrack.smtpPort"),
  MAIL_PROTOCOL(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      // The string is turned into a protocol entity by MailSendProtocolImpl.fromString and linked
      // as a to-one association; the check passes only while no protocol is linked.
      DirectedAssociationSemantics.setToOne(nc, "mailProtocol", MailSendProtocolImpl.fromString(value));
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return EntityOperations.equals(AssociationSemantics.getToOne(nc, "mailProtocol"), null);
    }
  }, "mailProtocol", "jetbrains.youtrack.mailProtocol"),
  /**
   * Same fill-in-if-blank rule as SMTP_HOST; the envelope sender, login and password below follow
   * it too.
   */
  SMTP_FROM(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpFrom", value, String.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return !ConfigurationUtil.isYoutrackHosted() && isEmpty((String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null));
    }
  }, "smtpFrom", "jetbrains.youtrack.smtpFrom"),
  SMTP_ENVELOPE_FROM(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpEnvelopeFrom", value, String.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return !ConfigurationUtil.isYoutrackHosted() && isEmpty((String) PrimitiveAssociationSemantics.get(nc, "smtpEnvelopeFrom", String.class, null));
    }
  }, "smtpEnvelopeFrom", "jetbrains.youtrack.smtpEnvelopeFrom"),
  SMTP_ANONYMOUS(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpAnonymous", Boolean.parseBoolean(value), Boolean.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      // Passes only while anonymous SMTP is currently false in the entity.
      return !(Boolean) PrimitiveAssociationSemantics.get(nc, "smtpAnonymous", Boolean.class, null);
    }
  }, "smtpAnonymous", "jetbrains.youtrack.smtpAnonymous"),
  SMTP_LOGIN(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpLogin", value, String.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return !ConfigurationUtil.isYoutrackHosted() && isEmpty((String) PrimitiveAssociationSemantics.get(nc, "smtpLogin", String.class, null));
    }
  }, "smtpLogin", "jetbrains.youtrack.smtpLogin"),
  SMTP_PASSWORD(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpPassword", value, String.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return !ConfigurationUtil.isYoutrackHosted() && isEmpty((String) PrimitiveAssociationSemantics.get(nc, "smtpPassword", String.class, null));
    }
  }, "smtpPassword", "jetbrains.youtrack.smtpPassword"),
  /**
   * As with ENABLE_SMTP, the last key with a value wins, here jetbrains.youtrack.enableJabber over
   * jetbrains.youtrack.notification.enableXmpp.
   */
  ENABLE_JABBER(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "enableJabber", Boolean.parseBoolean(value), Boolean.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return !(Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null);
    }
  }, "enableJabber", "jetbrains.youtrack.notification.enableXmpp", "jetbrains.youtrack.enableJabber"),
  DEFAULT_JABBER(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "defaultJabber", Boolean.parseBoolean(value), Boolean.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      // Same rule as DEFAULT_SMTP: hosted, and setup of the application metadata not yet complete.
      return ConfigurationUtil.isYoutrackHosted() && !(Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null);
    }
  }, "defaultJabber", "jetbrains.youtrack.notification.defaultJabber", "jetbrains.youtrack.defaultJabber"),
  JABBER_SERVER(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberServer", value, String.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return !ConfigurationUtil.isYoutrackHosted() && isEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null));
    }
  }, "jabberServer", "jetbrains.youtrack.jabberServer"),
  JABBER_PORT(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberPort", Integer.parseInt(value), Integer.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      // Unlike SMTP_PORT, this also requires a deployment that is not hosted, besides a stored
      // port of zero or less.
      return !ConfigurationUtil.isYoutrackHosted() && (Integer) PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null) <= 0;
    }
  }, "jabberPort", "jetbrains.youtrack.jabberPort"),
  JABBER_LOGIN(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberLogin", value, String.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return !ConfigurationUtil.isYoutrackHosted() && isEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null));
    }
  }, "jabberLogin", "jetbrains.youtrack.jabberLogin"),
  JABBER_SERVICE_NAME(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberServiceName", value, String.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    // applies only while the service name is empty and the server is either unset
    // or equal to the one given by the configuration parameters
    public Boolean invoke(Entity nc) {
      // Only the first JABBER_SERVER key ("jabberServer") is looked up for the comparison. For
      // example, a stored server "a" with jabberServer=a in the configuration passes if the
      // service name is empty; if no jabberServer parameter exists, equals(null) is false.
      return isEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberServiceName", String.class, null))
        && (isEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null))
      || PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null).equals(getParameter(JABBER_SERVER.getKey()[0])));
    }
  }, "jabberServiceName", "jetbrains.youtrack.jabberServiceName"),
  JABBER_PASSWORD(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberPassword", value, String.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return !ConfigurationUtil.isYoutrackHosted() && isEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null));
    }
  }, "jabberPassword", "jetbrains.youtrack.jabberPassword"),
  /**
   * The value is written through the ApplicationMetaDataAux bean, but the check reads the raw
   * allowStatisticsCollection property of applicationMetaData, so only a setting that has never
   * been stored can be overwritten.
   */
  COLLECT_USAGE_STATISTICS(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      ((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).setAllowStatisticsCollection(Boolean.parseBoolean(value));
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return ((Entity) ServiceLocator.getBean("applicationMetaData")).getProperty("allowStatisticsCollection") == null;
    }
  }, "collectStatistics", "jetbrains.youtrack.statistics.enabled"),
  /**
   * Single-argument form with one key: the uuid on applicationMetaData is overwritten whenever
   * that key has a value.
   */
  STATISTICS_INSTNACE_ID(new _FunctionTypes._void_P1_E0<String>() {

    public void invoke(String value) {
      PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "uuid", value, String.class);
    }
  }, "jetbrains.youtrack.statistics.uuid"),
  /**
   * This check and the next two always return true, so the value is applied whenever its single
   * key is present.
   */
  ENABLE_PERSISTENT_NOTIFICATIONS(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "enablePersistentNotifications", Boolean.parseBoolean(value), Boolean.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return true;
    }
  }, "jetbrains.youtrack.notification.enablePersistent"),
  ENABLE_NOTIFICATION_REST(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "enableRestNotifications", Boolean.parseBoolean(value), Boolean.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return true;
    }
  }, "jetbrains.youtrack.notification.enableRest"),
  /**
   * A value of "true" turns off all four channels. A value of "false" with smtpHost and smtpFrom
   * set but jabberLogin null sets enableSmtp true, leaves enableJabber as it was, and sets REST
   * and persistent notifications to true.
   */
  DISABLE_NOTIFICATIONS(new _FunctionTypes._void_P2_E0<String, Entity>() {

    public void invoke(String value, Entity nc) {
      Boolean disabled = Boolean.parseBoolean(value);
      // Boolean.parseBoolean treats anything but a case-insensitive "true" as false, so an
      // unexpected value takes the re-enable branch.
      if (disabled) {
        // need to disable all other notifications outgoing channels
        PrimitiveAssociationSemantics.set(nc, "enableSmtp", false, Boolean.class);
        PrimitiveAssociationSemantics.set(nc, "enableJabber", false, Boolean.class);
      } else {
        // need enable notification outgoing channels only if use correctly initialized them
        if (PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null) != null
          && PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null) != null) {
          // Both fields are only tested for null here, so an empty smtpHost or smtpFrom still
          // counts as initialized.
          PrimitiveAssociationSemantics.set(nc, "enableSmtp", true, Boolean.class);
        }
        if (PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null) != null
          && PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null) != null) {
          PrimitiveAssociationSemantics.set(nc, "enableJabber", true, Boolean.class);
        }
      }
      // REST and persistent notifications follow the flag in both branches, unlike SMTP and
      // Jabber, which are only turned on conditionally.
      PrimitiveAssociationSemantics.set(nc, "enableRestNotifications", !disabled, Boolean.class);
      PrimitiveAssociationSemantics.set(nc, "enablePersistentNotifications", !disabled, Boolean.class);
    }
  },
  new _FunctionTypes._return_P1_E0<Boolean, Entity>() {

    public Boolean invoke(Entity nc) {
      return true;
    }
  }, "jetbrains.youtrack.notification.disable");

  /**
   * Read only as a JVM system property through Boolean.getBoolean, never from servlet init
   * parameters.
   */
  private static final String IGNORE_CHECKS_KEY = "jetbrains.youtrack.configuration.ignore_checks";

  /**
   * Lets components that take a ConfigurationStrategy resolve properties with the same
   * servlet-context-then-system-property order as getParameter.
   */
  public static final ConfigurationStrategy STRATEGY = new ConfigurationStrategy() {

    @Override
    public String getProperty(String name) {
      return getParameter(name);
    }
  };

  /**
   * Shared by the BASE_URL closure and the lookup methods; every message is guarded by its level
   * check.
   */
  protected static Log log = LogFactory.getLog(ConfigurationParameter.class);


  /**
   * Alternative names for one parameter; apply resolves them in array order, and
   * getServletInitParams uses every one of them.
   */
  private String[] keys;
  private _FunctionTypes._void_P2_E0<? super String,? super Entity> applyClosure;
  private _FunctionTypes._return_P1_E0<? extends Boolean,? super Entity> checkConditionClosure;

  /**
   * Used by constants that need both the entity and a precondition; the varargs keys become the
   * keys array as given.
   */
  private ConfigurationParameter(_FunctionTypes._void_P2_E0<? super String,? super Entity> apply, _FunctionTypes._return_P1_E0<? extends Boolean,? super Entity> checkClosure, String... key) {
    this.keys = key;
    this.applyClosure = apply;
    this.checkConditionClosure = checkClosure;
  }

  /**
   * Adapts a single-argument apply to the two-argument shape by dropping the entity, and installs
   * a check that always passes.
   */
  private ConfigurationParameter(final _FunctionTypes._void_P1_E0<? super String> apply, String... key) {
    this.keys = key;
    applyClosure = new _FunctionTypes._void_P2_E0<String, Entity>() {
      public void invoke(String value, Entity config) {
        apply.invoke(value);
      }
    };
    checkConditionClosure = new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity config) {
        return true;
      }
    };
  }

  public void apply(java.util.Map<String, String> params, Entity config) {
    String value = null;
    // The loop never breaks, so a later key overrides an earlier one: keys [a, b, c] with params
    // {a:1, c:3} give "3".
    for (String key : keys) {
      String v = MapSequence.fromMap(params).get(key);
      if (v != null) {
        value = v;
      }
    }
    // When none of the keys has a value, the parameter is left untouched and the check is not even
    // evaluated.
    if (applyClosure != null && value != null) {
      // The check runs first; the ignore-checks property only forces the write when the check
      // fails.
      if (checkConditionClosure.invoke(config) || ignoreCheck()) {
        applyClosure.invoke(value, config);
      }
    }
  }

  public String[] getKey() {
    return keys;
  }

  /**
   * Gathers every key of every constant that currently resolves through getParameter; unresolved
   * keys are left out, so the map holds only real values for apply to choose from.
   */
  public static java.util.Map<String, String> getServletInitParams() {
    java.util.Map<String, String> result = MapSequence.fromMap(new HashMap<String, String>());
    for (ConfigurationParameter param : ConfigurationParameter.values()) {
      for (String key : param.keys) {
        String value = getParameter(key);
        if (value != null) {
          MapSequence.fromMap(result).put(key, value);
        }
      }
    }
    return result;
  }

  /**
   * Returns all servlet context init parameter names plus all String system property keys, not
   * only the keys known to the constants.
   */
  public static Set<String> getParameterKeySet() {
    Set<String> result = SetSequence.fromSet(new HashSet<String>());
    SetSequence.fromSet(result).addSequence(ListSequence.<String>fromList(Collections.<String>list((Enumeration<String>) WebLocalScope.getContainer().getContext().getInitParameterNames())));
    for (Object systemPropertyKey : SetSequence.fromSet((Set) System.getProperties().keySet())) {
      if (systemPropertyKey instanceof String) {
        SetSequence.fromSet(result).addElement((String) systemPropertyKey);
      }
    }
    return result;
  }

  public static String getParameter(String key) {
    String result = null;
    if (log.isTraceEnabled()) {
      log.trace("Get config parameter [" + key + "]");
    }
    // Any exception from the servlet context lookup is swallowed, so the method falls through to
    // system properties instead of failing.
    try {
      result = WebLocalScope.getContainer().getContext().getInitParameter(key);
      if (result != null && log.isDebugEnabled()) {
        log.debug("[" + key + "] from ServletConfig.getInitParameter()");
      }
    } catch (Exception e) {
      // ignore
    }
    // A servlet init parameter takes precedence; the system property is consulted only when the
    // context gave null.
    if (result == null) {
      try {
        result = System.getProperty(key);
        if (result != null && log.isDebugEnabled()) {
          log.debug("[" + key + "] from System.getProperty()");
        }
      } catch (Exception e) {
        // ignore
      }
    }
    return result;
  }

  /**
   * The default replaces only null, so an empty string from either source is returned as is.
   */
  public static String getParameter(String key, String defaultValue) {
    String parameterValue = ConfigurationParameter.getParameter(key);
    return parameterValue == null ? defaultValue : parameterValue;
  }

  private static boolean ignoreCheck() {
    return Boolean.getBoolean(IGNORE_CHECKS_KEY);
  }

  /**
   * Whitespace-only strings count as non-empty.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
