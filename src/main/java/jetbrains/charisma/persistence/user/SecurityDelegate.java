package jetbrains.charisma.persistence.user;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.api.ring.RingSecurity;
import jetbrains.youtrack.core.security.DefaultPermissionScheme;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

/**
 * Implements Security by forwarding every call to one of two implementations. The choice is made
 * again on each call by delegate().
 */
public class SecurityDelegate implements Security {
  /**
   * Built-in implementation, used whenever hub security is not ready or not enabled.
   */
  private YouTrackSecurityImpl youtrackSecurity;
  private RingSecurity hubSecurity;

  /**
   * Both beans are fetched once here. The ringConfig bean, by contrast, is looked up again on
   * every delegate() call.
   */
  public SecurityDelegate() {
    this.youtrackSecurity = (YouTrackSecurityImpl) ServiceLocator.getBean("youtrackSecurityInternal");
    this.hubSecurity = (RingSecurity) ServiceLocator.getBean("ringSecurity");
  }

  /**
   * Picks the implementation for the current call. Until hub security reports that initialization
   * is complete, the built-in implementation is used even if the hub is enabled. Two calls made
   * before and after initialization finishes can therefore be served by different implementations.
   */
  private Security delegate() {
    if (hubSecurity.isInitComplete()) {
      // Once initialization is done, the ringConfig enabled flag decides: true selects hub
      // security, false selects the built-in implementation.
      return ((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled() ? (Security) hubSecurity : youtrackSecurity;
    }
    return youtrackSecurity;
  }

  @Override
  public void checkValid() {
    delegate().checkValid();
  }

  @Override
  public void invalidate() {
    // Only the implementation selected at this moment is invalidated; the other one is not
    // touched.
    delegate().invalidate();
  }

  @Override
  public void waitForPermissionCacheRecalculation() {
    // Waits only on the selected implementation's cache.
    delegate().waitForPermissionCacheRecalculation();
  }

  @Override
  public void createRoot(String login, String password, String fullname) {
    // Forwarded to whichever implementation is active right now. A root created before hub
    // initialization completes is created through the built-in implementation.
    delegate().createRoot(login, password, fullname);
  }

  @Override
  public void initPermissionScheme(DefaultPermissionScheme dps) {
    delegate().initPermissionScheme(dps);
  }

  @Override
  public List<Entity> getProjects(Entity user, Permission permission, boolean includeArchived) {
    return delegate().getProjects(user, permission, includeArchived);
  }

  @Override
  public Collection<Entity> getProjectsUnordered(Entity user, Permission permission, boolean includeArchived) {
    return delegate().getProjectsUnordered(user, permission, includeArchived);
  }

  @Override
  public Set<Entity> getProjectsWithRoles(Entity group) {
    return delegate().getProjectsWithRoles(group);
  }

  @Override
  public Entity getGuest() {
    return delegate().getGuest();
  }

  @Override
  public Entity getRoot() {
    return delegate().getRoot();
  }

  @Override
  public void restoreRoot(String login, String password) {
    // Like createRoot, this depends on which implementation is active at the moment of the call.
    delegate().restoreRoot(login, password);
  }

  @Override
  public boolean hasRole(Entity user, String roleName) {
    return delegate().hasRole(user, roleName);
  }

  @Override
  public boolean hasRole(Entity user, Entity project, String roleName) {
    return delegate().hasRole(user, project, roleName);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Security.CustomFieldsAccess access, Entity prototype) {
    return delegate().getPermittedProjectCustomFields(user, access, prototype);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, EntityId bundleId, Security.CustomFieldsAccess access) {
    return delegate().getPermittedProjectCustomFields(user, bundleId, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity bundle, Security.CustomFieldsAccess access) {
    return delegate().getPermittedProjectCustomFields(user, bundle, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Entity bundle, Security.CustomFieldsAccess access) {
    return delegate().getPermittedProjectCustomFieldPrototypes(user, bundle, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Security.CustomFieldsAccess access) {
    return delegate().getPermittedProjectCustomFields(user, access);
  }

  @Override
  public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Security.CustomFieldsAccess access) {
    return delegate().getPermittedProjectCustomFieldPrototypes(user, access);
  }

  @Override
  public boolean hasPermission(Entity user, Permission permission) {
    return delegate().hasPermission(user, permission);
  }

  @Override
  public boolean hasPermission(Entity user, Permission permission, Entity project) {
    return delegate().hasPermission(user, permission, project);
  }

  @Override
  public Map<Permission, List<Entity>> getPermissionToProject(Entity user) {
    return delegate().getPermissionToProject(user);
  }

  @Override
  public Map<Permission, List<Entity>> getPermissionToProjectInMemory(Entity user, boolean withImporting) {
    return delegate().getPermissionToProjectInMemory(user, withImporting);
  }

  @Override
  public void addUserToUserGroup(Entity user, Entity userGroup) {
    delegate().addUserToUserGroup(user, userGroup);
  }

  @Override
  public void removeUserFromUserGroup(Entity user, Entity userGroup) {
    delegate().removeUserFromUserGroup(user, userGroup);
  }

  @Override
  public void addGroupToParentGroup(Entity userGroup, Entity parent) {
    delegate().addGroupToParentGroup(userGroup, parent);
  }

  @Override
  public void removeGroupFromParentGroup(Entity userGroup, Entity parent) {
    delegate().removeGroupFromParentGroup(userGroup, parent);
  }

  @Override
  public String getImplementationName(boolean localize) {
    return delegate().getImplementationName(localize);
  }

  @Override
  public Map<Entity, Operation> getProjectsToWriteOperations(Entity user, Entity prototype) {
    return delegate().getProjectsToWriteOperations(user, prototype);
  }

  @Override
  public Map<Entity, Operation> getProjectsToReadOperations(Entity user, Entity prototype) {
    return delegate().getProjectsToReadOperations(user, prototype);
  }
}
