/*
 * REST resource under /admin/group that serves XML or JSON and runs each request in a transaction.
 * It lists user groups; creates, updates and deletes them by name; manages the roles a group
 * holds, each scoped to projects; and uploads or removes the group's icon. Most endpoints first
 * check a Permission through RequirePermissionSecurityConstraint, then resolve the group by its
 * path name through EntityGetterUtil. Creating a group and replacing or removing a group role call
 * RestUtil.waitForPermissionCacheRecalculation before building the response.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.fileupload.disk.DiskFileItem;

@Path("/admin/group")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@Transactional
public class AdminGroupResource implements Resource {
  public AdminGroupResource() {
  }

  @GET
  public List<UserGroupRef> get() {
    RequirePermissionSecurityConstraint.check(Permission.READ_USERGROUP, null);
    // Every UserGroup entity is queried, sorted by its "name" property, and wrapped in a
    // UserGroupRef.
    return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("UserGroup"), "UserGroup", new SortByProperty(null, "name", true))).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    }));
  }

  @GET
  @Path("/visible")
  public List<UserGroupRef> get_Visible() {
    // This endpoint only requires a logged-in user, not READ_USERGROUP. The groups come from the
    // current user's getVisibleUserGroupsSorted, so their order is the order that method gives.
    IsLoggedInSecurityConstraint.check();

    return Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getVisibleUserGroupsSorted(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    }).toListSequence();
  }

  @GET
  @Path("/{group}")
  public UserGroupBean get_Group(@PathParam("group") final String group) {
    RequirePermissionSecurityConstraint.check(Permission.READ_USERGROUP, null);

    final Entity ug = EntityGetterUtil.getUserGroup(group, true);
    return new UserGroupBean(ug);
  }

  @PUT
  @Path("/{group}")
  public Response put_Group(@PathParam("group") final String group, @QueryParam("description") final String description, @QueryParam("autoJoin") final Boolean autoJoin) {
    RequirePermissionSecurityConstraint.check(Permission.CREATE_USERGROUP, null);
    // The result is discarded. The call is made only for its own checks on the requested name,
    // before a group with that name is constructed.
    EntityGetterUtil.getUserGroup(group, false);

    final Entity ug = UserGroupImpl.constructor(group);
    PrimitiveAssociationSemantics.set(ug, "description", description, String.class);
    // A missing autoJoin parameter is stored as false.
    PrimitiveAssociationSemantics.set(ug, "addNewUser", (autoJoin == null ? false : autoJoin), Boolean.class);
    RestUtil.waitForPermissionCacheRecalculation();
    return ResponseUtil.created(RestAdminUrls.getUserGroupUrl(group));
  }

  @POST
  @Path("/{group}")
  public Response post_Group(@PathParam("group") final String group, @QueryParam("newName") String newName, @QueryParam("description") final String description, @QueryParam("autoJoin") final Boolean autoJoin) {
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_USERGROUP, null);
    Entity ug = EntityGetterUtil.getUserGroup(group, true);
    // Only parameters that were actually sent overwrite stored values. A null description or
    // autoJoin keeps the current one.
    if (description != null) {
      PrimitiveAssociationSemantics.set(ug, "description", description, String.class);
    }
    if (autoJoin != null) {
      PrimitiveAssociationSemantics.set(ug, "addNewUser", autoJoin, Boolean.class);
    }

    // The old name is read before any rename. When the stored name is null, the locale's all-users
    // group name is used instead.
    String oldName = PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
    // A rename happens only for a non-empty name that differs from the old one. For example,
    // newName "Dev" with oldName "Dev" skips the rename, and so does an empty newName.
    if (newName != null && newName.length() > 0 && notEqual(newName, oldName)) {
      // The same name lookup as in put_Group, made with false before the name is changed. Its
      // result is unused.
      EntityGetterUtil.getUserGroup(newName, false);
      PrimitiveAssociationSemantics.set(ug, "name", newName, String.class);
    }

    // The URL is built from the name after any rename. Both oldName and newName are passed on even
    // when no rename took place.
    return ResponseUtil.updated(RestAdminUrls.getUserGroupUrl(PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())), oldName, newName);
  }

  @DELETE
  @Path("/{group}")
  public Response delete_Group(@PathParam("group") final String group) {
    RequirePermissionSecurityConstraint.check(Permission.DELETE_USERGROUP, null);
    return ResponseUtil.deleted(EntityGetterUtil.getUserGroup(group, true), true);
  }

  @GET
  @Path("/{group}/role")
  public List<UserRole> get_GroupRole(@PathParam("group") final String group) {
    // Listing roles needs read access to both groups and roles.
    RequirePermissionSecurityConstraint.check(Permission.READ_USERGROUP, null);
    RequirePermissionSecurityConstraint.check(Permission.READ_ROLE, null);
    final Entity ug = EntityGetterUtil.getUserGroup(group, true);
    // Each group role becomes a UserRole. It holds the role's name, or "<no role>" when no role is
    // linked, plus a map from each project's shortName to its name. The map is a HashMap, so
    // project order is not kept, and a repeated shortName keeps only the last project.
    return ListSequence.fromListWithValues(new ArrayList<UserRole>(), Sequence.fromIterable(AssociationSemantics.getToMany(ug, "groupRoles")).select(new ISelector<Entity, UserRole>() {
      public UserRole select(Entity it) {
        final Map<String, String> projects = MapSequence.fromMap(new HashMap<String, String>());
        Sequence.fromIterable(AssociationSemantics.getToMany(it, "projects")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            MapSequence.fromMap(projects).put(PrimitiveAssociationSemantics.get(it, "shortName", String.class, null), PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
          }
        });
        return new UserRole(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "role"), "name", String.class, "<no role>"), projects);
      }
    }));
  }

  @GET
  @Path("/{group}/role/{role}")
  public UserRole get_GroupRoleRole(@PathParam("group") final String group, @PathParam("role") final String role) {
    // Reading a single role of a group requires UPDATE_USERGROUP, while the list endpoint requires
    // the two read permissions.
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_USERGROUP, null);
    final Entity ug = EntityGetterUtil.getUserGroup(group, true);
    // Resolves the role assignment held by this group under the path's role name.
    final Entity ur = EntityGetterUtil.getUserRole(ug, role, true);
    final Map<String, String> projects = MapSequence.fromMap(new HashMap<String, String>());
    Sequence.fromIterable(AssociationSemantics.getToMany(ur, "projects")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        MapSequence.fromMap(projects).put(PrimitiveAssociationSemantics.get(it, "shortName", String.class, null), PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
      }
    });
    return new UserRole(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(ur, "role"), "name", String.class, "<no role>"), projects);
  }

  @PUT
  @Path("/{group}/role/{role}")
  public Response put_GroupRoleRole(@PathParam("group") final String group, @PathParam("role") final String role, final UserRole userRole) {
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_USERGROUP, null);
    // A missing body is rejected before the group is looked up or anything is changed.
    ResponseUtil.ensure("Role", userRole != null, "Request body should contain UserRole");
    final Entity ug = EntityGetterUtil.getUserGroup(group, true);
    // The replacement uses the role name from the body. The path's role name is used only in the
    // returned URL.
    replaceRole(ug, userRole);
    RestUtil.waitForPermissionCacheRecalculation();
    return ResponseUtil.created(RestAdminUrls.getUserRoleUrl(group, role));
  }

  @DELETE
  @Path("/{group}/role/{role}")
  public Response delete_GroupRoleRole(@PathParam("group") final String group, @PathParam("role") final String role) {
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_USERGROUP, null);
    final Entity ug = EntityGetterUtil.getUserGroup(group, true);
    final Entity ur = EntityGetterUtil.getUserRole(ug, role, true);
    // Removes this group's role assignment entity found under the role name.
    EntityOperations.remove(ur);
    RestUtil.waitForPermissionCacheRecalculation();
    return Response.ok().build();
  }

  @POST
  @Path("/{group}/icon")
  public Response post_GroupIcon(@PathParam("group") final String group) {
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_USERGROUP, null);
    final Entity ug = EntityGetterUtil.getUserGroup(group, true);
    // The count check is turned into true or null, and isRequired takes null as a missing
    // request_body. Only the first uploaded file is used on the next line.
    ResponseUtil.isRequired("request_body", Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).count() > 0 ? true : null);
    final DiskFileItem diskFileItem = (DiskFileItem) Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first();

    final Entity f = PersistentFileImpl.constructor(diskFileItem);
    ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(f, "PersistentFile")).resize(16, 16, f);
    // Any previous icon entity is removed before the link is replaced, so it does not stay behind
    // unlinked.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(ug, "icon"), null))) {
      EntityOperations.remove(AssociationSemantics.getToOne(ug, "icon"));
    }
    DirectedAssociationSemantics.setToOne(ug, "icon", f);
    return Response.ok().build();
  }

  @DELETE
  @Path("/{group}/icon")
  public Response delete_GroupIcon(@PathParam("group") final String group) {
    RequirePermissionSecurityConstraint.check(Permission.UPDATE_USERGROUP, null);
    final Entity ug = EntityGetterUtil.getUserGroup(group, true);
    // The icon is read before the link is cleared so that it can still be handed to
    // ResponseUtil.deleted. When the group has no icon, null is passed on.
    final Entity icon = AssociationSemantics.getToOne(ug, "icon");
    DirectedAssociationSemantics.setToOne(ug, "icon", null);
    return ResponseUtil.deleted(icon);
  }

  // Replaces a group's assignment of the role named in the body. The role is resolved by name. A
  // null project list means every Project entity, and otherwise each ProjectRef is resolved by its
  // id. Any existing assignment of a role with that name is removed first, and then a new one is
  // created through UserRoleImpl.createRoleWithCheck, so the call replaces the assignment rather
  // than adding a second one.
  private void replaceRole(Entity ug, UserRole userRoleJaxb) {
    Entity r = EntityGetterUtil.getRole(userRoleJaxb.getName(), true);
    Iterable<Entity> projects = userRoleJaxb.getProjectRef() == null ? QueryOperations.queryGetAll("Project") : ListSequence.fromList(userRoleJaxb.getProjectRef()).select(new ISelector<ProjectRef, Entity>() {
      public Entity select(ProjectRef it) {
        return EntityGetterUtil.getProject(it.getId(), true);
      }
    });

    // Filters the group's user roles to those whose linked Role has the body's name. getFirst
    // gives null when there is none, and the check below then skips the removal.
    Entity ur = QueryOperations.getFirst(QueryOperations.query(((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).getUserRoles(ug), "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", userRoleJaxb.getName()), "Role")));
    if (!(EntityOperations.equals(ur, null))) {
      EntityOperations.remove(ur);
    }
    UserRoleImpl.createRoleWithCheck(r, projects, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).getUserRoles(ug), ug, false);
  }

  // Null-safe inequality. Two nulls are equal, and null against a non-null value is unequal. For
  // example, notEqual(null, "a") returns true.
  private static boolean notEqual(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }
}
