/*
 * Answers per-user project permission queries on top of the permission-to-projects maps inherited
 * from BaseSecurity. getProjects chooses between two inherited lookups, depending on whether
 * archived projects are wanted, and returns an empty list when the permission has no entry. The
 * unordered variant and getProjectsWithRoles build fresh hash sets, so their results carry no
 * order.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public abstract class AbstractYouTrackSecurity extends BaseSecurity {

  protected AbstractYouTrackSecurity() {
    super();
  }

  @Override
  public List<Entity> getProjects(Entity user, Permission permission, boolean includeArchivedProjects) {
    if (includeArchivedProjects) {
      List<Entity> projects = (List) getPermissionToProjectInMemory(user, true).get(permission);
      // A permission missing from the map gives the shared immutable empty list, not null, so
      // callers can iterate without a null check.
      return projects == null ? Collections.EMPTY_LIST : projects;
    }
    List<Entity> projects = (List) getPermissionToProject(user).get(permission);
    return projects == null ? Collections.EMPTY_LIST : projects;
  }

  @Override
  public Set<Entity> getProjectsUnordered(Entity user, Permission permission, boolean includeArchivedProjects) {
    // Copying into a HashSet drops the list's order and collapses any repeated project.
    return new HashSet<>(getProjects(user, permission, includeArchivedProjects));
  }

  @Override
  public Set<Entity> getProjectsWithRoles(Entity user) {
    Set<Entity> projects = new HashSet<Entity>();

    // collect all the projects
    UserGroupImpl userGroup = (UserGroupImpl) DnqUtils.getPersistentClassInstance(user, "UserGroup");
    // Unions the "projects" link of every role entity of the user, so a project reached through
    // several roles appears once.
    for (Entity ug : userGroup.getUserRoles(user)) {
      projects.addAll(Sequence.fromIterable(AssociationSemantics.getToMany(ug, "projects")).toListSequence());
    }

    return projects;
  }
}
