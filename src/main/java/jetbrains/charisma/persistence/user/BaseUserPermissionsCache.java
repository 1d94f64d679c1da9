/*
 * Keeps one shared snapshot of permission data (data) and a validity flag, both volatile, so
 * readers in any thread see the latest values without locking. Each public query goes through
 * getOrCalculatePermissionData, which uses the snapshot when it is valid and holds the user, and
 * otherwise builds throwaway data from the subclass's getProjectsForPermission and a fresh
 * ProjectCustomFieldsSnapshot. Subclasses supply recalculate, which must assign data; invalidate
 * and checkValid only manage the flag around it.
 */
package jetbrains.charisma.persistence.user;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

/**
 * The cache of users' permissions: a snapshot (data) recalculated when roles, groups, users, projects or custom
 * fields change. invalidate() marks it stale (entity listeners, during a flush); checkValid() recalculates a stale
 * one (after the flush). While it is stale, and for users it does not know, answers are calculated from the store.
 */
public abstract class BaseUserPermissionsCache {
  /**
   * Replaced as a whole by subclasses; readers copy the reference once so one lookup never mixes
   * two snapshots.
   */
  protected volatile BaseUserPermissionsCacheData data;
  /**
   * Starts true, so before the first recalculate data is null and every answer is calculated from
   * the store.
   */
  private volatile boolean valid = true;

  public BaseUserPermissionsCacheData getData() {
    return data;
  }

  protected BasePermissionsData getPermissionData(Entity user) {
    // Read once into a local so the null check and the map lookup use the same snapshot even if
    // recalculate swaps data in between.
    BaseUserPermissionsCacheData current = data;
    // Null means stale, no snapshot yet, or a user whose key is not in userPermissions; callers
    // then fall back to calculating.
    return (current == null || !(valid) ? null : current.userPermissions.get(current.getUserKey(user)));
  }

  protected abstract void recalculate();

  protected abstract Collection<Entity> getProjectsForPermission(Entity user, String permissionName);

  public void invalidate() {
    // Only flips the flag, with no lock and no work, so it is cheap to call from listeners many
    // times per flush.
    valid = false;
  }

  public synchronized void checkValid() {
    if (!(valid)) {
      // The flag is set before recalculating, so an invalidate that arrives while recalculate runs
      // leaves it false and the next checkValid recalculates again; synchronized keeps two
      // recalculations from overlapping.
      valid = true;
      recalculate();
    }
  }

  /**
   * The cached data of the user, or data calculated now for a user the cache does not know.
   */
  private BasePermissionsData getOrCalculatePermissionData(final Entity user) {
    BasePermissionsData result = getPermissionData(user);
    if (result == null) {
      // Throwaway data for this user only; it is not stored, so every call for an unknown user or
      // a stale cache repeats the queries.
      result = new BasePermissionsData() {
        protected Set<Entity> getProjectsForPermission(Permission permission) {
          return new HashSet<Entity>(BaseUserPermissionsCache.this.getProjectsForPermission(user, permission.name()));
        }
      };
      // Custom field permissions are computed at once, against a new snapshot of project custom
      // fields.
      result.calculateProjectCustomFields(new ProjectCustomFieldsSnapshot());
    }
    return result;
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Security.CustomFieldsAccess access) {
    BasePermissionsData permissionData = getOrCalculatePermissionData(user);
    // Any access other than READ is answered with the write-permitted fields.
    return (access == Security.CustomFieldsAccess.READ ? permissionData.getReadPermittedCustomFields() : permissionData.getWritePermittedCustomFields());
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, EntityId bundleId, Security.CustomFieldsAccess access) {
    BasePermissionsData permissionData = getOrCalculatePermissionData(user);
    return (access == Security.CustomFieldsAccess.READ ? permissionData.getBundleReadPermittedCustomFields(bundleId) : permissionData.getBundleWritePermittedCustomFields(bundleId));
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Security.CustomFieldsAccess access, Entity prototype) {
    BasePermissionsData permissionData = getOrCalculatePermissionData(user);
    return (access == Security.CustomFieldsAccess.READ ? permissionData.getReadPermittedCustomFields(prototype) : permissionData.getWritePermittedCustomFields(prototype));
  }

  public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Security.CustomFieldsAccess access) {
    BasePermissionsData permissionData = getOrCalculatePermissionData(user);
    return (access == Security.CustomFieldsAccess.READ ? permissionData.getReadPermittedCustomFieldPrototypes() : permissionData.getWritePermittedCustomFieldPrototypes());
  }

  public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Entity bundle, Security.CustomFieldsAccess access) {
    BasePermissionsData permissionData = getOrCalculatePermissionData(user);
    return (access == Security.CustomFieldsAccess.READ ? permissionData.getBundleReadPermittedCustomFieldPrototypes(bundle) : permissionData.getBundleWritePermittedCustomFieldPrototypes(bundle));
  }

  public Map<Entity, Operation> getProjectToReadOperation(Entity user, Entity prototype) {
    return getOrCalculatePermissionData(user).getProjectsToReadOperation(prototype);
  }

  public Map<Entity, Operation> getProjectToWriteOperation(Entity user, Entity prototype) {
    return getOrCalculatePermissionData(user).getProjectsToWriteOperation(prototype);
  }
}
