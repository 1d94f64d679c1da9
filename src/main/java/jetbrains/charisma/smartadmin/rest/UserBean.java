/*
 * Serializes a full user profile as a user element: login, full name, email, jabber account, ring
 * ID and a link to the user's groups. All values are read once in the constructor, the ring ID
 * through the ringDataStore bean. The bean is therefore a snapshot that later entity changes do
 * not update. Attributes whose value is null are left out of the XML.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.ring.RingDataStore;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "user")
@XmlType(name = "UserBean")
public class UserBean {

  @XmlAttribute(name = "login")
  private String login;

  @XmlAttribute(name = "fullName")
  private String fullName;

  @XmlAttribute(name = "email")
  private String email;

  @XmlAttribute(name = "jabber")
  private String jabber;

  @XmlAttribute(name = "ringId")
  private String ringId;

  @XmlAttribute(name = "groupsUrl")
  private String groupsUrl;

  public UserBean() {
  }

  public UserBean(Entity user) {
    login = evalLogin(user);
    fullName = evalFullName(user);
    email = evalEmail(user);
    jabber = evalJabber(user);
    ringId = evalRingId(user);
    groupsUrl = evalGroupsUrl(user);
  }

  public String getLogin() {
    return login;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmail() {
    return email;
  }

  public String getJabber() {
    return jabber;
  }

  public String getRingId() {
    return ringId;
  }

  public String getGroupsUrl() {
    return groupsUrl;
  }

  private String evalLogin(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  private String evalFullName(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  private String evalEmail(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
  }

  private String evalJabber(Entity user) {
    // The jabber attribute is read from the entity's jabberAccountName property.
    return (String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null);
  }

  private String evalRingId(Entity user) {
    // The ringDataStore service is looked up each time a bean is constructed.
    return ((RingDataStore) ServiceLocator.getBean("ringDataStore")).getUserRingId(user);
  }

  private String evalGroupsUrl(Entity user) {
    // The login is read again here with the same '<no user>' default, so for login jdoe the link
    // ends in admin/user/jdoe/group.
    return UrlUtil.getRestPathUri(new String[]{"admin", "user"}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), "group"}).addQueryParameters(new QueryParameter[0]).toString();
  }
}
