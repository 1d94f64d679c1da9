/*
 * Builds the permission data of one handle: the constructor widens the given roles with those of
 * every group and its ancestors, maps each role's permissions to the projects it covers, and then
 * works out custom field permissions. InitParams carries the data shared by every PermissionData
 * built from it: the roles per group id, the project list, the archived projects and one lazily
 * made custom fields snapshot. getProjectsForPermission hands the result to the base class as
 * fresh sets. createHandle gives the key under which equal sets of roles and groups share one
 * instance.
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
import java.util.TreeSet;

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;

/**
 * The permissions of the users that have the same roles and groups (the handle): for each permission, the
 * projects (sorted by ProjectImpl.COMPARATOR) where it is granted, through the users' own roles or those of
 * their groups and the groups' ancestors. A role without projects counts for every project; archived projects
 * count only for permissions not about issues, comments, work items or projects.
 */
class PermissionData extends BasePermissionsData {

  /**
   * Fields are filled by the caller before use; allGroupsData is keyed by a group's local id and
   * pairs its user roles with its roles.
   */
  static class InitParams {
    LongHashMap<Pair<Set<Entity>, Set<Entity>>> allGroupsData;
    Set<Permission> issueRelatedPermissions;
    Set<Entity> archivedProjects;
    List<Entity> sortedProjects;
    List<Entity> allProjectCustomFields;
    /**
     * Made on first request and then reused by every PermissionData given the same params, so all
     * of them read one snapshot; there is no locking.
     */
    private ProjectCustomFieldsSnapshot snapshot;

    ProjectCustomFieldsSnapshot getSnapshot() {
      if (snapshot == null) {
        snapshot = new ProjectCustomFieldsSnapshot();
      }
      return snapshot;
    }
  }

  private final String handle;
  private final Set<Entity> userRoles;
  private final Set<Entity> roles;
  private final Map<Permission, List<Entity>> permissionToProject = new HashMap<Permission, List<Entity>>();

  PermissionData(Set<Entity> userRoles, Set<Entity> roles, Set<Entity> groups, String handle, InitParams params) {
    this.handle = handle;
    this.userRoles = new HashSet<Entity>(userRoles);
    this.roles = new HashSet<Entity>(roles);
    Set<Entity> allGroups = new HashSet<Entity>();
    for (Entity group : groups) {
      // Walks up the parent chain; add returns false for a group already seen, which stops at
      // ancestors shared with an earlier group and at a cycle. Example: groups A and B with parent
      // P give A, P, then B, and P is not walked again.
      for (Entity g = group; !(EntityOperations.equals(g, null)) && allGroups.add(g); g = AssociationSemantics.getToOne(g, "parent")) {
        Pair<Set<Entity>, Set<Entity>> groupData = params.allGroupsData.get(g.getId().getLocalId());
        // A group with no entry in allGroupsData adds no roles.
        if (groupData != null) {
          this.userRoles.addAll(groupData.getFirst());
          this.roles.addAll(groupData.getSecond());
        }
      }
    }
    // Only projects in sortedProjects are ever granted; a role restricted to other projects still
    // creates an empty entry for its permissions.
    Set<Entity> knownProjects = new HashSet<Entity>(params.sortedProjects);
    Map<Permission, Set<Entity>> projects = new HashMap<Permission, Set<Entity>>();
    for (Entity userRole : this.userRoles) {
      Iterable<Entity> restrictedTo = AssociationSemantics.getToMany(userRole, "projects");
      for (Permission permission : RoleImpl.fromDeprecated(AssociationSemantics.getToMany(AssociationSemantics.getToOne(userRole, "role"), "permissions"))) {
        Set<Entity> permitted = projects.get(permission);
        if (permitted == null) {
          permitted = new HashSet<Entity>();
          projects.put(permission, permitted);
        }
        // An empty restriction grants every known project.
        if (QueryOperations.isEmpty(restrictedTo)) {
          permitted.addAll(knownProjects);
        } else {
          for (Entity project : restrictedTo) {
            if (knownProjects.contains(project)) {
              permitted.add(project);
            }
          }
        }
      }
    }
    for (Map.Entry<Permission, Set<Entity>> entry : projects.entrySet()) {
      List<Entity> sorted = new ArrayList<Entity>(entry.getValue());
      if (params.issueRelatedPermissions.contains(entry.getKey())) {
        // Archived projects are removed before sorting, only for the permissions in
        // issueRelatedPermissions.
        sorted.removeAll(params.archivedProjects);
      }
      Collections.sort(sorted, ProjectImpl.COMPARATOR);
      permissionToProject.put(entry.getKey(), sorted);
    }
    // Uses the snapshot shared through params, so the first PermissionData built creates it.
    calculateProjectCustomFields(params.getSnapshot());
  }

  /**
   * The key of a set of user roles and groups: their ids, sorted.
   */
  static String createHandle(Iterable<Entity> userRoles, Iterable<Entity> groups) {
    // A TreeSet sorts and drops duplicates, so the same roles and groups in any order give one
    // handle; the r and g prefixes keep a role and a group with equal ids apart. Example: role X
    // and group Y give "gY,rX".
    Set<String> ids = new TreeSet<String>();
    if (userRoles != null) {
      for (Entity userRole : userRoles) {
        ids.add("r" + userRole.getId());
      }
    }
    if (groups != null) {
      for (Entity group : groups) {
        ids.add("g" + group.getId());
      }
    }
    return String.join(",", ids);
  }

  Map<Permission, List<Entity>> getPermissionToProject() {
    // The internal map itself, not a copy.
    return permissionToProject;
  }

  Iterable<Entity> getRoles() {
    return roles;
  }

  Iterable<Entity> getUserRoles() {
    return userRoles;
  }

  protected Set<Entity> getProjectsForPermission(Permission permission) {
    List<Entity> result = permissionToProject.get(permission);
    // Null when the permission is granted nowhere; otherwise a copy, so callers cannot alter the
    // cached sorted list.
    return (result == null ? null : new HashSet<Entity>(result));
  }

  public String toString() {
    return "PermissionData " + handle;
  }
}
