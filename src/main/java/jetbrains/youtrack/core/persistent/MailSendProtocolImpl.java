/*
 * Defines three mail protocol constants as a persistent enum. Each constant's update writes its
 * protocol and presentation onto its entity. run registers both the class and the container.
 * fromString maps a setting's text to one of the constant entities.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent enum of the protocols mail is sent with (link "mailProtocol" of the notifications settings).
 */
public class MailSendProtocolImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MailSendProtocol";

  /**
   * getAll builds its array on each call, so it sees the constants declared after the container;
   * those are still null while the container itself is being created.
   */
  public final static EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{SMTP, SMTPS, SMTP_TLS};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };
  public final static PersistentEnumConst SMTP = new PersistentEnumConst("SMTP", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity _this) {
      MailSendProtocolImpl.updateConstructor("smtp", "SMTP", _this);
    }
  };
  public final static PersistentEnumConst SMTPS = new PersistentEnumConst("SMTPS", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity _this) {
      MailSendProtocolImpl.updateConstructor("smtps", "SMTPS", _this);
    }
  };
  public final static PersistentEnumConst SMTP_TLS = new PersistentEnumConst("SMTP_TLS", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity _this) {
      // Uses the same protocol value as SMTP; the two differ only in constant name and
      // presentation.
      MailSendProtocolImpl.updateConstructor("smtp", "SMTP+TLS", _this);
    }
  };

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  private static void updateConstructor(String protocol, String presentation, Entity _this) {
    PrimitiveAssociationSemantics.set(_this, "protocol", protocol, String.class);
    PrimitiveAssociationSemantics.set(_this, "presentation", presentation, String.class);
  }

  /**
   * The protocol of a setting value: "smtp", "smtps", or "smtp+tls" / "tls" (any letter case); SMTP otherwise.
   */
  public static Entity fromString(String value) {
    // Null becomes the empty string and so falls through to SMTP. The text is trimmed and
    // upper-cased, so " starttls " matches "STARTTLS".
    String name = value == null ? "" : value.trim().toUpperCase();
    // "SSL" is accepted as another name for SMTPS.
    if (name.equals("SMTPS") || name.equals("SSL")) {
      return SMTPS.get();
    }
    // Besides the forms named above, this also accepts the constant's own name SMTP_TLS and
    // STARTTLS.
    if (name.equals("SMTP+TLS") || name.equals("SMTP_TLS") || name.equals("TLS") || name.equals("STARTTLS")) {
      return SMTP_TLS.get();
    }
    return SMTP.get();
  }
}
