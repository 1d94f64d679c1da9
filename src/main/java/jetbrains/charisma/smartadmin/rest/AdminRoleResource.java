/*
 * Serves roles under /admin/role. It lists roles, reads one, creates one, and renames a role or
 * changes its description. It also lists, adds and removes the permissions a role holds. Every
 * handler checks login and then READ_ROLE, CREATE_ROLE or UPDATE_ROLE with no project, and
 * resolves roles by name through EntityGetterUtil. A role name read without a value falls back to
 * "<no role>". Permission changes wait for permission cache recalculation before replying. The
 * short name Permission refers to a bean type here, so the security enum is always written with
 * its full name.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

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

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.entitystore.ComparableGetter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.ComparableGetterSort;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/role")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@Transactional
public class AdminRoleResource implements Resource {
  public AdminRoleResource() {
  }


  @GET
  public List<RoleRef> get() {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_ROLE, null);
    // Sorts on the lower-cased name, so "Admin" and "admin" give the same key; a role without a
    // name sorts under "<no role>".
    return ListSequence.fromListWithValues(new ArrayList<RoleRef>(), Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(QueryOperations.queryGetAll("Role"), "Role", ComparableGetterSort.create(null, new ComparableGetter() {
      public Comparable select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>")).toLowerCase();
      }
    }, true)))).select(new ISelector<Entity, RoleRef>() {
      public RoleRef select(Entity it) {
        // The listing returns names in their stored case, not the lower-cased sort key.
        return new RoleRef((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>"));
      }
    }));
  }


  @GET
  @Path("/{role}")
  public Role get_Role(@PathParam("role") String role) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_ROLE, null);
    Entity role_ = EntityGetterUtil.getRole(role, true);
    // The description is read from a blob as a string, while the name is a plain property with a
    // fallback.
    return new Role((String) PrimitiveAssociationSemantics.get(role_, "name", String.class, "<no role>"), PrimitiveAssociationSemantics.getBlobAsString(role_, "description"));
  }


  @PUT
  @Path("/{role}")
  public Response put_Role(@PathParam("role") String role, @QueryParam("description") String description) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.CREATE_ROLE, null);
    // The flag-false lookup with a discarded result comes before construction, the same check the
    // rename path makes on a new name.
    EntityGetterUtil.getRole(role, false);
    Entity newRole = RoleImpl.constructor(role);
    // description is null when the query parameter is absent, and it is written to the blob as
    // given.
    PrimitiveAssociationSemantics.setBlob(newRole, "description", description);
    return ResponseUtil.created(RestAdminUrls.getRoleUrl(role));
  }


  @POST
  @Path("/{role}")
  public Response post_Role(@PathParam("role") String role, @QueryParam("newName") String newName, @QueryParam("description") String description) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.UPDATE_ROLE, null);
    Entity updatingRole = EntityGetterUtil.getRole(role, true);
    // A null description leaves the stored one unchanged, but an empty string is written and so
    // replaces it.
    if (description != null) {
      PrimitiveAssociationSemantics.setBlob(updatingRole, "description", description);
    }
    String oldName = (String) PrimitiveAssociationSemantics.get(updatingRole, "name", String.class, "<no role>");
    // Renames only for a non-empty newName that differs from the current name, after the
    // flag-false lookup on newName; the old name read above is passed to the response either way.
    if (newName != null && newName.length() > 0 && isNotEqual(newName, oldName)) {
      EntityGetterUtil.getRole(newName, false);
      PrimitiveAssociationSemantics.set(updatingRole, "name", newName, String.class);
    }
    // The URL uses the name read after the possible rename.
    return ResponseUtil.updated(RestAdminUrls.getRoleUrl((String) PrimitiveAssociationSemantics.get(updatingRole, "name", String.class, "<no role>")), oldName, newName);
  }


  @GET
  @Path("/{role}/permission")
  public List<Permission> get_RolePermission(@PathParam("role") String role) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.READ_ROLE, null);
    // Reads the role's permissions association, converts it through RoleImpl.fromDeprecated into
    // security enum values, and sorts them by constant name. Each one becomes a bean holding its
    // name and humanized name, so a role with no permissions yields an empty list.
    return ListSequence.fromListWithValues(new ArrayList<Permission>(), Sequence.fromIterable(RoleImpl.fromDeprecated(AssociationSemantics.<Entity>getToMany(EntityGetterUtil.getRole(role, true), "permissions"))).sort(new ISelector<jetbrains.youtrack.core.security.Permission, Comparable<?>>() {
      public Comparable<?> select(jetbrains.youtrack.core.security.Permission it) {
        return it.name();
      }
    }, true).select(new ISelector<jetbrains.youtrack.core.security.Permission, Permission>() {
      public Permission select(jetbrains.youtrack.core.security.Permission it) {
        return new Permission(it.name(), it.getHumanizedName());
      }
    }));
  }


  @POST
  @Path("/{role}/permission/{permission}")
  public Response post_RolePermissionPermission(@PathParam("role") String role, @PathParam("permission") String permission) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.UPDATE_ROLE, null);
    Entity role_ = EntityGetterUtil.getRole(role, true);
    // The permission name from the path is resolved with the flag true, like the role. Both must
    // resolve before addPermission runs on the role's persistent class instance, which also
    // receives the role entity.
    jetbrains.youtrack.core.security.Permission permission_ = EntityGetterUtil.getPermission(permission, true);
    ((RoleImpl) DnqUtils.<Entity>getPersistentClassInstance(role_, "Role")).addPermission(permission_, role_);
    // Waits for permission cache recalculation after the grant and before returning 200 OK.
    RestUtil.waitForPermissionCacheRecalculation();
    return Response.ok().build();
  }


  @DELETE
  @Path("/{role}/permission/{permission}")
  public Response delete_RolePermissionPermission(@PathParam("role") String role, @PathParam("permission") String permission) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.youtrack.core.security.Permission.UPDATE_ROLE, null);
    Entity role_ = EntityGetterUtil.getRole(role, true);
    // Resolves the role and permission exactly as the add handler does before removePermission is
    // called.
    jetbrains.youtrack.core.security.Permission permission_ = EntityGetterUtil.getPermission(permission, true);
    ((RoleImpl) DnqUtils.<Entity>getPersistentClassInstance(role_, "Role")).removePermission(permission_, role_);
    // Waits for permission cache recalculation after the removal and before returning 200 OK.
    RestUtil.waitForPermissionCacheRecalculation();
    return Response.ok().build();
  }

  // Same null-aware inequality as in the link type resource: (null, null) gives false, and ("x",
  // null) gives true.
  private static boolean isNotEqual(Object p1, Object p2) {
    return (p1 != null ? !p1.equals(p2) : p1 != p2);
  }
}
