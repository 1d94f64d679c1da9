/*
 * Serializable user summary: the constructor fills eight XML attributes from a persistent user
 * entity. Plain properties are read directly, the filter folder and last project are reached
 * through the user's profile and related entities, the last created issue comes from the
 * userProfileService bean, and the avatar and guest flag are computed by the UserImpl persistent
 * class.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "user")
@XmlType(name = "User")
public class User {
  @XmlAttribute(name = "filterFolder")
  private String filterFolder;
  @XmlAttribute(name = "lastCreatedProject")
  private String lastCreatedProject;
  @XmlAttribute(name = "login")
  private String login;
  @XmlAttribute(name = "email")
  private String email;
  @XmlAttribute(name = "jabber")
  private String jabber;
  @XmlAttribute(name = "fullName")
  private String fullName;
  @XmlAttribute(name = "avatar")
  private String avatar;
  /**
   * Primitive boolean, so guest is always written as true or false.
   */
  @XmlAttribute(name = "guest")
  private boolean guest;

  public User() {
  }

  /**
   * Each attribute is computed once here; the object holds no live link to the entity afterwards.
   */
  public User(Entity user, final boolean includePermissions) {
    this.filterFolder = evalFilterFolder(user, includePermissions);
    this.lastCreatedProject = evalLastCreatedProject(user, includePermissions);
    this.login = evalLogin(user, includePermissions);
    this.email = evalEmail(user, includePermissions);
    this.jabber = evalJabber(user, includePermissions);
    this.fullName = evalFullName(user, includePermissions);
    this.avatar = evalAvatar(user, includePermissions);
    this.guest = evalGuest(user, includePermissions);
  }

  public String getFilterFolder() {
    return filterFolder;
  }

  public String getLastCreatedProject() {
    return lastCreatedProject;
  }

  public String getLogin() {
    return login;
  }

  public String getEmail() {
    return email;
  }

  public String getJabber() {
    return jabber;
  }

  public String getFullName() {
    return fullName;
  }

  public String getAvatar() {
    return avatar;
  }

  public boolean getGuest() {
    return guest;
  }

  private String evalFilterFolder(Entity user, final boolean includePermissions) {
    // The folder is reached through the user's profile; when no folder is set the attribute is
    // null, otherwise SpecialFolders encodes it as a fully qualified folder id.
    Entity folder = AssociationSemantics.getToOne(AssociationSemantics.getToOne(user, "profile"), "filterFolder");
    return EntityOperations.equals(folder, null) ? null : SpecialFolders.getFqFolderId(folder);
  }

  private String evalLastCreatedProject(Entity user, final boolean includePermissions) {
    // The last created issue is looked up through the general user profile only for a non-null
    // user.
    Entity issue = !EntityOperations.equals(user, null) ? ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(user).getLastCreatedIssue() : null;
    // The attribute holds the shortName of that issue's project, so an issue in a project with
    // short name ABC gives ABC; a user with no such issue gets null.
    return !EntityOperations.equals(issue, null) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null) : null;
  }

  private String evalLogin(Entity user, final boolean includePermissions) {
    // A missing login is reported as the placeholder <no user> instead of null, unlike email,
    // jabber and fullName, which default to null.
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  private String evalEmail(Entity user, final boolean includePermissions) {
    return (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
  }

  private String evalJabber(Entity user, final boolean includePermissions) {
    // The jabber attribute is read from the jabberAccountName property.
    return (String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null);
  }

  private String evalFullName(Entity user, final boolean includePermissions) {
    return (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  private String evalAvatar(Entity user, final boolean includePermissions) {
    // Avatar URL and guest flag both come from UserImpl, the persistent class looked up for this
    // entity.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getAvatarUrl(user);
  }

  private boolean evalGuest(Entity user, final boolean includePermissions) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user);
  }
}
