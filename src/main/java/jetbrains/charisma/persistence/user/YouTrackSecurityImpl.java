/*
 * Answers permission and role questions for users, mostly by delegating to a UserPermissionsCache.
 * The cache is built and recalculated the first time any cache-backed method calls
 * checkCacheCreated. getPermissionToProjectInMemory is the exception: it walks the user's roles
 * directly and builds its map without the cache. The per-project hasPermission combines a
 * system-user shortcut with a binary search over the user's projects for that permission.
 * invalidate and checkValid are forwarded only once the cache exists, so before first use they do
 * nothing.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

public class YouTrackSecurityImpl extends AbstractYouTrackSecurity {

  /**
   * Null until checkCacheCreated first runs; volatile so that a cache assigned by one thread is
   * visible to other threads reading the field.
   */
  protected volatile UserPermissionsCache userPermissionsCache;

  /**
   * Creates the cache lazily and calls recalculate on it once, right after creation; every
   * cache-backed method below calls this first so it never dereferences a null cache.
   */
  public void checkCacheCreated() {
    if (userPermissionsCache == null) {
      userPermissionsCache = new UserPermissionsCache();
      userPermissionsCache.recalculate();
    }
  }

  public Map<Permission, List<Entity>> getPermissionToProject(final Entity user) {
    checkCacheCreated();
    return userPermissionsCache.getPermissionToProject(user);
  }

  /**
   * Builds, for each permission, the sorted projects where some user role grants it. A user role
   * with no linked projects grants its role's permissions in every project. Unless withImporting
   * is true, projects flagged needsToContinueImport or archived are filtered out, and removed
   * projects are skipped either way. Example: role A grants READ in P1, and role B grants READ
   * with no projects; READ then maps to all projects, deduplicated by the set and sorted.
   */
  @Override
  public Map<Permission, List<Entity>> getPermissionToProjectInMemory(final Entity user, boolean withImporting) {
    final Map<Permission, Set<Entity>> permissionToProjects = new HashMap<Permission, Set<Entity>>();
    Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserRolesInMemory(user)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity ur) {
        for (Permission perm : Sequence.fromIterable(RoleImpl.fromDeprecated(AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions")))) {
          Set<Entity> projects = permissionToProjects.get(perm);
          // A permission whose set was already created but stayed empty is skipped for later user
          // roles, so no projects are added to it afterwards.
          if (projects != null && projects.isEmpty()) {
            continue;
          }
          if (projects == null) {
            projects = new HashSet<Entity>();
            permissionToProjects.put(perm, projects);
          }
          Iterable<Entity> projectsList;
          if (Sequence.fromIterable(AssociationSemantics.getToMany(ur, "projects")).isEmpty()) {
            projectsList = QueryOperations.queryGetAll("Project");
          } else {
            projectsList = AssociationSemantics.getToMany(ur, "projects");
          }
          if (!(withImporting)) {
            projectsList = QueryOperations.query(projectsList, "Project", new And(new UnaryNot(new PropertyEqual("needsToContinueImport", true)),
                new UnaryNot(new PropertyEqual("archived", true))));
          }

          for (Entity p : Sequence.fromIterable(projectsList)) {
            if (!(EntityOperations.isRemoved(p))) {
              projects.add(p);
            }
          }
        }
      }
    });
    Map<Permission, List<Entity>> result = new HashMap<Permission, List<Entity>>();
    for (Map.Entry<Permission, Set<Entity>> perm : permissionToProjects.entrySet()) {
      // Copies each set into a list sorted by ProjectImpl.COMPARATOR, the same comparator the
      // per-project hasPermission searches with.
      ArrayList value = new ArrayList(perm.getValue());
      Collections.sort(value, ProjectImpl.COMPARATOR);
      result.put(perm.getKey(), value);
    }
    return result;
  }

  public boolean hasPermission(final Entity user, final Permission permission) {
    checkCacheCreated();
    return userPermissionsCache.hasPermission(user, permission);
  }

  public boolean hasPermission(final Entity user, final Permission permission, final Entity project) {
    // A system user passes every per-project check without any lookup.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isSystem(user)) {
      return true;
    }

    // Find the projects in which the user has the given permission,
    // then check whether the given project is among them.
    List<Entity> projects = getProjects(user, permission, false);
    // Collections.binarySearch finds the project only if the list is ordered by
    // ProjectImpl.COMPARATOR; a null list yields false.
    return projects == null ? false : Collections.binarySearch(projects, project, ProjectImpl.COMPARATOR) >= 0;
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Security.CustomFieldsAccess access) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFields(user, access);
  }

  public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Security.CustomFieldsAccess access) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFieldPrototypes(user, access);
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, EntityId bundleId, Security.CustomFieldsAccess access) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFields(user, bundleId, access);
  }

  /**
   * Resolves the bundle to its id and uses the id-based overload, which creates the cache if
   * needed.
   */
  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity bundle, Security.CustomFieldsAccess access) {
    return getPermittedProjectCustomFields(user, bundle.getId(), access);
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Security.CustomFieldsAccess access, Entity prototype) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFields(user, access, prototype);
  }

  public Iterable<Entity> getPermittedProjectCustomFieldPrototypes(Entity user, Entity bundle, Security.CustomFieldsAccess access) {
    checkCacheCreated();
    return userPermissionsCache.getPermittedProjectCustomFieldPrototypes(user, bundle, access);
  }

  public Map<Entity, Operation> getProjectsToWriteOperations(Entity user, Entity prototype) {
    checkCacheCreated();
    return userPermissionsCache.getProjectToWriteOperation(user, prototype);
  }

  public Map<Entity, Operation> getProjectsToReadOperations(Entity user, Entity prototype) {
    checkCacheCreated();
    return userPermissionsCache.getProjectToReadOperation(user, prototype);
  }

  public boolean hasRole(Entity user, String roleName) {
    checkCacheCreated();
    // True when at least one of the user's UserRole entities links to a Role whose name equals
    // roleName, whatever projects it covers.
    return !(QueryOperations.isEmpty(QueryOperations.query(userPermissionsCache.getUserRoles(user), "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", roleName), "Role"))));
  }

  public boolean hasRole(Entity user, Entity project, String roleName) {
    checkCacheCreated();
    Entity role = QueryOperations.getFirst(QueryOperations.query(userPermissionsCache.getUserRoles(user), "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", roleName), "Role")));
    // Only the first UserRole with a matching role name is examined. It counts when it links no
    // projects (a grant for all projects) or when it links the given project; no matching role
    // gives false.
    return !(EntityOperations.equals(role, null)) && (QueryOperations.isEmpty(AssociationSemantics.getToMany(role, "projects")) || QueryOperations.contains(AssociationSemantics.getToMany(role, "projects"), project));
  }

  /**
   * Does nothing before the cache exists, because the cache is built and recalculated on its first
   * use anyway.
   */
  public void invalidate() {
    if (userPermissionsCache != null) {
      userPermissionsCache.invalidate();
    }
  }

  public void checkValid() {
    if (userPermissionsCache != null) {
      userPermissionsCache.checkValid();
    }
  }

  /**
   * Returns the name localized through the localizer bean when asked, else the fixed English text.
   */
  public String getImplementationName(boolean localized) {
    if (localized) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("YouTrackSecurityImpl.Local_YouTrack_permission_management", new Object[0]);
    }
    return "Local YouTrack permission management";
  }
}
