package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.core.security.Permission;

import org.jetbrains.annotations.Nullable;

/**
 * Bean "visibilityOptionsProviderFactory" and its provider: the groups and users the current user may make an
 * issue, comment or attachment visible to. Groups: "All Users" and, sorted by name, every group for users who
 * read groups (READ_USERGROUP), their own groups for the others; users (for those who read users' basic data):
 * every person but the guest, by login. A text filters by name, login or full name (case ignored).
 */
public class VisibilityOptions implements VisibilityOptionsProviderFactory, VisibilityOptionsProvider {

  public VisibilityOptionsProvider getProvider() {
    return this;
  }

  public Iterable<Entity> getAllGroupsForVisibility(IContext context) {
    return getGroups(null);
  }

  public Iterable<Entity> getSortedGroupsForVisibility(IContext context, @Nullable String sort) {
    return getGroups(sort);
  }

  public Iterable<Entity> getSortedGroupsForVisibility(Entity project, @Nullable String sort) {
    return getGroups(sort);
  }

  /**
   * The chosen ones (usersAndGroups) first, then the other groups and users that match the filter.
   */
  public Iterable<Entity> getSortedGroupsAndUsersForVisibility(Iterable<Entity> usersAndGroups, Entity issue, String filter) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity chosen : usersAndGroups) {
      result.add(chosen);
    }
    for (Entity group : getGroups(filter)) {
      if (!(result.contains(group))) {
        result.add(group);
      }
    }
    Entity me = currentUser();
    if (((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).hasPermission(Permission.READ_USER_BASIC, me)) {
      for (Entity user : QueryOperations.query(UserImpl.all(), "User", new SortByProperty(null, "login", true))) {
        UserImpl userImpl = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
        if (!(userImpl.isSystem(user)) && !(userImpl.isGuest(user)) && !(result.contains(user)) && (matches(PrimitiveAssociationSemantics.get(user, "login", String.class, null), filter) || matches(PrimitiveAssociationSemantics.get(user, "fullName", String.class, null), filter))) {
          result.add(user);
        }
      }
    }
    return result;
  }

  private static Entity currentUser() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  private static List<Entity> getGroups(String filter) {
    Entity me = currentUser();
    List<Entity> result = new ArrayList<Entity>();
    for (Entity group : ((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).getVisibleUserGroupsSorted(me)) {
      if (matches(PrimitiveAssociationSemantics.get(group, "name", String.class, null), filter) && !(result.contains(group))) {
        result.add(group);
      }
    }
    return result;
  }

  private static boolean matches(String text, String filter) {
    return filter == null || filter.length() == 0 || (text != null && text.toLowerCase().contains(filter.toLowerCase()));
  }
}
