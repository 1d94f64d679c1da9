package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.PermissionAux;

/**
 * Bean "issueSecurityService". A user reads an issue with READ_ISSUE in its project when the issue is visible to
 * him (no visibility set, or he is its reporter, one of its permitted users or in one of its permitted groups),
 * and his own issues with CREATE_ISSUE; a draft only its owner. Other operations need, besides, the permission
 * of the operation on issues (PermissionAux) in the project.
 */
public class IssueSecurityServiceImpl implements IssueSecurityService {

  public boolean isAccessible(Entity issue) {
    return isAccessible(issue, Operation.READ);
  }

  public boolean isAccessible(Entity issue, Operation operation) {
    return isAccessible(issue, operation, currentUser());
  }

  public boolean isAccessible(Entity issue, Operation operation, Entity user) {
    user = orGuest(user);
    if (EntityOperations.equals(issue, null) || EntityOperations.equals(user, null)) {
      return false;
    }
    Entity draftOwner = AssociationSemantics.getToOne(issue, "draftOwner");
    if (!(EntityOperations.equals(draftOwner, null))) {
      return EntityOperations.equals(draftOwner, user);
    }
    Entity project = AssociationSemantics.getToOne(issue, "project");
    Entity reporter = AssociationSemantics.getToOne(issue, "reporter");
    boolean readable = (hasPermission(user, Permission.READ_ISSUE, project) && isVisibleTo(issue, user, reporter)) || (EntityOperations.equals(reporter, user) && hasPermission(user, Permission.CREATE_ISSUE, project));
    if (!(readable) || operation == Operation.READ) {
      return readable;
    }
    Permission permission = ((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission("Issue", operation);
    return permission != null && hasPermission(user, permission, project);
  }

  static Entity currentUser() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  /**
   * Nobody signed in acts as the guest.
   */
  static Entity orGuest(Entity user) {
    return (EntityOperations.equals(user, null) ? ((UserService) ServiceLocator.getBean("userService")).getGuest() : user);
  }

  static boolean hasPermission(Entity user, Permission permission, Entity project) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(permission, project, user);
  }

  /**
   * Whether an issue, comment or attachment is visible to the user: it has no permitted groups and users, or the
   * user is its owner, one of its permitted users or in one of its permitted groups.
   */
  static boolean isVisibleTo(Entity entity, Entity user, Entity owner) {
    Iterable<Entity> groups = AssociationSemantics.getToMany(entity, "permittedGroup");
    Iterable<Entity> users = AssociationSemantics.getToMany(entity, "permittedUser");
    if ((QueryOperations.isEmpty(groups) && QueryOperations.isEmpty(users)) || EntityOperations.equals(owner, user) || QueryOperations.contains(users, user)) {
      return true;
    }
    UserImpl userImpl = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    for (Entity group : groups) {
      if (userImpl.isInGroup(group, user)) {
        return true;
      }
    }
    return false;
  }
}
