/*
 * Serializes a user group as a userGroup element with its name, auto-join flag and description,
 * all copied from the group entity when constructed.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "userGroup")
@XmlType(name = "UserGroupBean")
public class UserGroupBean {

  @XmlAttribute(name = "name")
  private String name;

  /**
   * A primitive boolean, so this attribute is always written as true or false.
   */
  @XmlAttribute(name = "autoJoin")
  private boolean autoJoin;

  @XmlAttribute(name = "description")
  private String description;

  public UserGroupBean() {
  }

  public UserGroupBean(Entity group) {
    name = evalName(group);
    autoJoin = evalAutoJoin(group);
    description = evalDescription(group);
  }

  public String getName() {
    return name;
  }

  public boolean getAutoJoin() {
    return autoJoin;
  }

  public String getDescription() {
    return description;
  }

  private String evalName(Entity group) {
    // The default passed for the name read is the all-users group name in the current locale.
    return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  private boolean evalAutoJoin(Entity group) {
    // Exposes the group's addNewUser property under the autoJoin attribute name.
    return (Boolean) PrimitiveAssociationSemantics.get(group, "addNewUser", Boolean.class, null);
  }

  private String evalDescription(Entity group) {
    return (String) PrimitiveAssociationSemantics.get(group, "description", String.class, null);
  }
}
