package jetbrains.charisma.persistence.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.security.Permission;

/**
 * Bean "internalPermissionsManager": grants and revokes roles (a named permission group, created on demand)
 * in projects (none: all projects). Implemented by YouTrackPermissionsManagerImpl.
 */
public interface InternalPermissionManager {

  void grantPermissionsToUser(String permissionGroup, Entity user, Iterable<Permission> permissions, Iterable<Entity> projects);

  void revokePermissionsFromUser(String permissionGroup, Entity user, Iterable<Permission> permissions, Iterable<Entity> projects);

  void grantPermissionsToGroup(String permissionGroup, Entity group, Iterable<Permission> permissions, Iterable<Entity> projects);

  void restrictTo(Iterable<Entity> projects);
}
