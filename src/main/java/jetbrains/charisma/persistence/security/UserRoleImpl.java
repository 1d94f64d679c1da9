/*
 * Stores and manages the role grants that link a role to either a single user or a user group,
 * optionally limited to a set of projects. The static constructor helpers look up the instance
 * that run() registered under "UserRole", so run() must have been called first. That instance's
 * _constructor overloads create the entity, attach it to its owner's aggregation and log the grant
 * to the "security" log. createRoleWithCheck merges a new grant with the owner's existing grants
 * for the same role: it reuses one, replaces them all, or skips. The destructor logs the removal
 * before the base class deletes the entity.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserRoleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserRole";

  private static final Log securityLog = LogFactory.getLog("security");


  /**
   * Registers this instance as the persistent class for "UserRole"; the static constructor helpers
   * below depend on this registration.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, UserRoleImpl.this);
  }


  protected Entity _constructor(Entity user, Entity role, String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    // Attaching through the owner's aggregation makes the grant part of the user's "userRoles"
    // collection, which createRoleWithCheck later scans.
    AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", entity);
    DirectedAssociationSemantics.setToOne(entity, "role", role);

    securityLog.info("role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>") + " created for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));

    return entity;
  }

  /**
   * The boolean only tells this group overload apart from the user overload with the same two
   * entities; its value is never read.
   */
  protected Entity _constructor(Entity userGroup, Entity role, boolean fake, String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    AggregationAssociationSemantics.setManyToOne(userGroup, "groupRoles", "userGroup", entity);
    DirectedAssociationSemantics.setToOne(entity, "role", role);

    securityLog.info("role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>") + " created for user group " + PrimitiveAssociationSemantics.get(userGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));

    return entity;
  }

  /**
   * A grant has either a user or a user group as its owner, so a missing "user" link is read as a
   * group grant, and the log line names the group instead.
   */
  public void destructor(Entity entity) {
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "user"), null)) {
      securityLog.info("role " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>") + " removed from user " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "user"), "login", String.class, "<no user>"));
    } else {
      securityLog.info("role " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>") + " removed from user group " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "userGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
    }

    super.destructor(entity);
  }

  /**
   * Builds "role: projects" text, e.g. role Developer with projects A and B gives "Developer: A;
   * B; " with a trailing separator, and a grant with no projects gives "Developer: All Projects".
   */
  public String getVisibleName(final Entity entity) {
    final StringBuilder res = new StringBuilder();

    res.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>")).append(": ");
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "projects"))) {
      res.append("All Projects");
    } else {
      Sequence.fromIterable(AssociationSemantics.getToMany(entity, "projects")).visitAll(new IVisitor<jetbrains.exodus.entitystore.Entity>() {
        public void visit(Entity it) {
          res.append(PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())).append("; ");
        }
      });

    }

    return res.toString();
  }

  private static Entity constructor(Entity user, Entity role) {
    return ((UserRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, role, __ENTITY_TYPE__);
  }

  private static Entity constructor(Entity userGroup, Entity role, boolean fake) {
    return ((UserRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(userGroup, role, fake, __ENTITY_TYPE__);
  }

  public static Entity createRoleForUser(Entity user, Entity role) {
    return constructor(user, role);
  }

  public static Entity createRoleForGroup(Entity userGroup, Entity role) {
    return constructor(userGroup, role, false);
  }

  /**
   * Wraps the single project p so that it goes through the same merge logic as a project list,
   * scanned against the group's existing grants.
   */
  public static Entity grantRoleToGroup(Entity r, Entity p, Entity ug) {
    return createRoleWithCheck(r, QueryOperations.singleton(p), AssociationSemantics.<Entity>getToMany(ug, "groupRoles"), ug, false);
  }

  public static Entity grantRoleToUser(Entity r, Entity p, Entity u) {
    return createRoleWithCheck(r, QueryOperations.singleton(p), AssociationSemantics.<Entity>getToMany(u, "userRoles"), u, true);
  }


  /**
   * Returns null without changes when roles already contains a grant of r that has no projects,
   * since that grant covers every project. Example: a user holds Developer for project A and
   * grantRoleToUser(Developer, B, u) is called; there is no all-projects grant, roleRoles holds
   * the A grant, and B is added to it, so it then covers A and B.
   */
  public static Entity createRoleWithCheck(final Entity r, final Iterable<Entity> forProjects, final Iterable<Entity> roles, final Entity forPrincipal, final boolean isUser) {
    if (QueryOperations.isEmpty(QueryOperations.query(roles, "UserRole", new And(new LinkEqual("role", r), new LinkEqual("projects", null))))) {
      // Grants already marked removed are filtered out, so entities deleted earlier in the same
      // transaction are neither reused nor removed again.
      Iterable<Entity> roleRoles = Sequence.fromIterable(roles).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return EntityOperations.equals(AssociationSemantics.getToOne(it, "role"), r) && !(EntityOperations.isRemoved(it));
        }
      });
      // An empty project list means all projects: every per-project grant of r is removed and one
      // new grant with no projects replaces them.
      if (QueryOperations.isEmpty(forProjects)) {
        if (!(QueryOperations.isEmpty(roleRoles))) {
          Sequence.fromIterable(roleRoles).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
              EntityOperations.remove(it);
            }
          });
        }
        if (isUser) {
          return createRoleForUser(forPrincipal, r);
        } else {
          return createRoleForGroup(forPrincipal, r);
        }
      } else {
        // Reuses the first existing grant of r if there is one, so the projects are added to it
        // rather than creating a second grant of the same role.
        final Entity userRole = (QueryOperations.isEmpty(roleRoles) ? (isUser ? createRoleForUser(forPrincipal, r) : createRoleForGroup(forPrincipal, r)) : QueryOperations.getFirst(roleRoles));
        Sequence.fromIterable(forProjects).visitAll(new IVisitor<Entity>() {
          public void visit(Entity project) {
            DirectedAssociationSemantics.createToMany(userRole, "projects", project);
          }
        });
        return userRole;
      }
    }
    return null;
  }
}
