/*
 * Builds an XML-bound snapshot of a user group entity for the admin REST layer. The entity
 * constructor reads the group's name, admin URL, Ring id and entity id once, and the getters only
 * return those stored values. The no-argument constructor leaves every field null, which JAXB uses
 * when unmarshalling.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.ring.RingDataStore;

@XmlRootElement(
  name = "userGroup"
)
@XmlType(
  name = "UserGroupRef"
)
public class UserGroupRef {
  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlAttribute(
    name = "url"
  )
  private String url;
  @XmlAttribute(
    name = "ringId"
  )
  private String ringId;
  @XmlElement(
    name = "entityId"
  )
  private String entityId;

  public UserGroupRef() {
  }

  public UserGroupRef(Entity group) {
    name = evalName(group);
    url = evalUrl(group);
    ringId = evalRingId(group);
    entityId = evalEntityId(group);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public String getRingId() {
    return ringId;
  }

  public String getEntityId() {
    return entityId;
  }

  private String evalName(Entity group) {
    // If the group has no "name" property, the localized all-users group name is used as the
    // fallback value.
    return PrimitiveAssociationSemantics.<String>get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  private String evalUrl(Entity group) {
    // Reads the name again with the same fallback, so the URL is always built from the same text
    // stored in name.
    return RestAdminUrls.getUserGroupUrl(PrimitiveAssociationSemantics.<String>get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())).toString();
  }

  private String evalRingId(Entity group) {
    // The Ring id comes from the "ringDataStore" bean, which is looked up on each call.
    return ((RingDataStore) ServiceLocator.getBean("ringDataStore")).getGroupRingId(group);
  }

  private String evalEntityId(Entity group) {
    return group.getId().toString();
  }
}
