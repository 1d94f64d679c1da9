/*
 * Builds an XML-bound reference to a user entity. The entity constructor captures the login, Ring
 * id and admin URL once, and the getters return the stored values. The empty constructor leaves
 * all fields null for JAXB.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.ring.RingDataStore;

@XmlRootElement(
  name = "user"
)
@XmlType(
  name = "UserRef"
)
public class UserRef {
  @XmlAttribute(
    name = "login"
  )
  private String login;
  @XmlAttribute(
    name = "ringId"
  )
  private String ringId;
  @XmlAttribute(
    name = "url"
  )
  private String url;
  public UserRef() {
  }

  public UserRef(Entity user) {
    login = evalLogin(user);
    ringId = evalRingId(user);
    url = evalUrl(user);
  }

  public String getLogin() {
    return login;
  }

  public String getRingId() {
    return ringId;
  }

  public String getUrl() {
    return url;
  }

  private String evalLogin(Entity user) {
    // A user with no login property yields the literal "<no user>" rather than null.
    return PrimitiveAssociationSemantics.<String>get(user, "login", String.class, "<no user>");
  }

  private String evalRingId(Entity user) {
    // The Ring id comes from the "ringDataStore" bean, which is looked up on each call.
    return ((RingDataStore) ServiceLocator.getBean("ringDataStore")).getUserRingId(user);
  }

  private String evalUrl(Entity user) {
    // Re-reads the login with the same "<no user>" fallback, so a user without a login gets a URL
    // built from that placeholder text.
    return RestAdminUrls.getUserUrl(PrimitiveAssociationSemantics.<String>get(user, "login", String.class, "<no user>")).toString();
  }
}
