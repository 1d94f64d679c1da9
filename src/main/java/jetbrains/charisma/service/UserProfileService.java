package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.DisplayUserProfile;
import jetbrains.charisma.plugins.GeneralUserProfile;
import jetbrains.charisma.plugins.IssuesListUserProfile;
import jetbrains.charisma.plugins.MPSNotificationsUserProfile;
import jetbrains.charisma.smartui.persistent.InMemoryUserSearchRequest;
import jetbrains.charisma.smartui.persistent.PersistentUserSearchRequest;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.url.UrlUtil;

/**
 * Bean "userProfileService": a user's settings (EntityUserProfile over the user's profile entity), issue list
 * settings (the user's search request; the guest's are kept in memory, shared) and who may see or change them.
 */
public class UserProfileService {
  private volatile UserSearchRequest guestSearchRequest;

  public GeneralUserProfile getGeneralUserProfile(Entity user) {
    return new EntityUserProfile(user);
  }

  public DisplayUserProfile getDisplayUserProfile(Entity user) {
    return new EntityUserProfile(user);
  }

  public IssuesListUserProfile getIssuesListUserProfile(Entity user) {
    return new EntityUserProfile(user);
  }

  public MPSNotificationsUserProfile getNotificationsProfile(Entity user) {
    return new EntityUserProfile(user);
  }

  public UserSearchRequest getSearchRequest(Entity user) {
    if (((UserService) ServiceLocator.getBean("userService")).isGuest(user)) {
      if (guestSearchRequest == null) {
        guestSearchRequest = new InMemoryUserSearchRequest();
      }
      return guestSearchRequest;
    }
    if (EntityOperations.equals(AssociationSemantics.getToOne(user, "searchRequest"), null)) {
      SearchRequestImpl.constructor(user);
    }
    return new PersistentUserSearchRequest(AssociationSemantics.getToOne(user, "searchRequest"));
  }

  /**
   * Whether the current user may read (Operation.READ) or change (other operations) the profile of the user:
   * his own with READ_PROFILE / UPDATE_PROFILE, another's with READ_NOT_OWN_PROFILE / UPDATE_NOT_OWN_PROFILE.
   */
  public boolean isProfileAccessible(Operation operation, Entity user) {
    Entity current = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (EntityOperations.equals(current, null)) {
      return false;
    }
    boolean own = EntityOperations.equals(current, user);
    Permission permission = (operation == Operation.READ ? (own ? Permission.READ_PROFILE : Permission.READ_NOT_OWN_PROFILE) : (own ? Permission.UPDATE_PROFILE : Permission.UPDATE_NOT_OWN_PROFILE));
    return ((UserImpl) DnqUtils.getPersistentClassInstance(current, "User")).hasPermission(permission, current);
  }

  /**
   * The user's account as a resource (REST /admin/user/{login}) if the current user may read it (READ_USER and both
   * profile permissions, as the resource asks), else the dashboard, with the user's saved searches and tags.
   */
  public String getProfileUrl(Entity user) {
    Entity current = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    UserImpl users = (UserImpl) DnqUtils.getPersistentClassInstance(current, "User");
    if (!(users.hasPermission(Permission.READ_USER, current) && users.hasPermission(Permission.READ_PROFILE, current) && users.hasPermission(Permission.READ_NOT_OWN_PROFILE, current))) {
      return UrlUtil.getHtmlTemplateUri("Dashboard", "folderName");
    }
    return UrlUtil.getRestPathUri("admin", "user", PrimitiveAssociationSemantics.get(user, "login", String.class, null)).toString();
  }

  /**
   * The notification settings are part of the account.
   */
  public String getNotificationProfileUrl(Entity user) {
    return getProfileUrl(user);
  }
}
