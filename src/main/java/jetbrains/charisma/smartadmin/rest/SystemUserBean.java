/*
 * Serializes a reduced user view with login, full name and ring ID as a user element, reading each
 * value from the user entity when constructed. The ring ID comes from the ringDataStore bean
 * rather than from the entity's own properties. Unlike UserBean, it carries no email, jabber or
 * groups link.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.ring.RingDataStore;

@XmlRootElement(name = "user")
@XmlType(name = "SystemUserBean")
public class SystemUserBean {

  @XmlAttribute(name = "login")
  private String login;

  @XmlAttribute(name = "fullName")
  private String fullName;

  @XmlAttribute(name = "ringId")
  private String ringId;

  public SystemUserBean() {
  }

  public SystemUserBean(Entity user) {
    login = evalLogin(user);
    fullName = evalFullName(user);
    ringId = evalRingId(user);
  }

  public String getLogin() {
    return login;
  }

  public String getFullName() {
    return fullName;
  }

  public String getRingId() {
    return ringId;
  }

  private String evalLogin(Entity user) {
    // '<no user>' is passed as the default for the login read.
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  private String evalFullName(Entity user) {
    // The null default means a user without a full name gets no fullName attribute in the XML.
    return (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  private String evalRingId(Entity user) {
    return ((RingDataStore) ServiceLocator.getBean("ringDataStore")).getUserRingId(user);
  }

}
