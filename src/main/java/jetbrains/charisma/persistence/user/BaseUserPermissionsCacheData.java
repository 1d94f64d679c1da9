package jetbrains.charisma.persistence.user;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

/**
 * A snapshot of the permission cache: the permission data of each distinct set of roles and groups (by handle)
 * and of each user.
 */
abstract class BaseUserPermissionsCacheData {
  protected final Map<String, BasePermissionsData> permissions = new HashMap<String, BasePermissionsData>();
  protected final Map<EntityId, BasePermissionsData> userPermissions = new HashMap<EntityId, BasePermissionsData>();

  protected EntityId getUserKey(Entity user) {
    return user.getId();
  }
}
