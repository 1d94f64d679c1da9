package jetbrains.youtrack.core.security;

/**
 * Bean "permissionAux": finds the permission for an operation on an entity type.
 * Where several permissions match, the first one declared in Permission wins
 * (UPDATE_ISSUE before PRIVATE_UPDATE_ISSUE, READ_USER before READ_USER_BASIC, own before not own).
 */
public class PermissionAux {

  public Permission findPermission(String entityType, Operation operation) {
    for (Permission permission : Permission.values()) {
      if (permission.getOperation() == operation && permission.getPersistentClass().equals(entityType)) {
        return permission;
      }
    }
    return null;
  }
}
