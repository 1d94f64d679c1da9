package jetbrains.youtrack.core.security;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

/**
 * Bean "security": the permission system. Users get permissions through roles (UserRole: a role, optionally
 * restricted to projects) given to them or to their groups. Implemented by YouTrackSecurityImpl (local
 * permission management) and SecurityDelegate (chooses the local one or Hub's).
 */
public interface Security {

  /**
   * Which project custom fields are asked for: those the user may read or those the user may write.
   */
  enum CustomFieldsAccess {
    READ,
    WRITE
  }

  void checkValid();

  void invalidate();

  void waitForPermissionCacheRecalculation();

  void createRoot(String login, String password, String fullname);

  void initPermissionScheme(DefaultPermissionScheme dps);

  List<Entity> getProjects(Entity user, Permission permission, boolean includeArchived);

  Collection<Entity> getProjectsUnordered(Entity user, Permission permission, boolean includeArchived);

  Set<Entity> getProjectsWithRoles(Entity group);

  Entity getGuest();

  Entity getRoot();

  void restoreRoot(String login, String password);

  boolean hasRole(Entity user, String roleName);

  boolean hasRole(Entity user, Entity project, String roleName);

  Iterable<Entity> getPermittedProjectCustomFields(Entity user, CustomFieldsAccess access, Entity prototype);

  Iterable<Entity> getPermittedProjectCustomFields(Entity user, EntityId bundleId, CustomFieldsAccess access);

  Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity bundle, CustomFieldsAccess access);

  Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Entity bundle, CustomFieldsAccess access);

  Iterable<Entity> getPermittedProjectCustomFields(Entity user, CustomFieldsAccess access);

  Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, CustomFieldsAccess access);

  boolean hasPermission(Entity user, Permission permission);

  boolean hasPermission(Entity user, Permission permission, Entity project);

  Map<Permission, List<Entity>> getPermissionToProject(Entity user);

  Map<Permission, List<Entity>> getPermissionToProjectInMemory(Entity user, boolean withImporting);

  void addUserToUserGroup(Entity user, Entity userGroup);

  void removeUserFromUserGroup(Entity user, Entity userGroup);

  void addGroupToParentGroup(Entity userGroup, Entity parent);

  void removeGroupFromParentGroup(Entity userGroup, Entity parent);

  String getImplementationName(boolean localize);

  Map<Entity, Operation> getProjectsToWriteOperations(Entity user, Entity prototype);

  Map<Entity, Operation> getProjectsToReadOperations(Entity user, Entity prototype);
}
