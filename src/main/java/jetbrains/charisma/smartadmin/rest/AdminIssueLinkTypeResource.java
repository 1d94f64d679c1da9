/*
 * Serves issue link types, stored as IssueLinkPrototype entities, under /admin/issueLinkType. It
 * offers a sorted list, a read by name, a usage count, creation, partial update with rename, and
 * deletion. Every handler first runs a security check: login for reads, admin read for the count,
 * and admin write for changes. It then resolves the link type by name through EntityGetterUtil.
 * Reads wrap entities in IssueLinkPrototype beans, while writes answer through ResponseUtil with a
 * URL built by RestAdminUrls.
 */
package jetbrains.charisma.smartadmin.rest;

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

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.rest.Count;
import jetbrains.charisma.rest.HasAdminReadSecurityConstraint;
import jetbrains.charisma.rest.HasAdminWriteSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/issueLinkType")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@Transactional
public class AdminIssueLinkTypeResource implements Resource {
  public AdminIssueLinkTypeResource() {
  }


  @GET
  public List<IssueLinkPrototype> get() {
    IsLoggedInSecurityConstraint.check();
    // Queries every IssueLinkPrototype entity sorted on its name property, wraps each in a bean
    // and copies the results into a new ArrayList; an empty store yields an empty list.
    return ListSequence.fromListWithValues(new ArrayList<IssueLinkPrototype>(), Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(QueryOperations.queryGetAll("IssueLinkPrototype"), "IssueLinkPrototype", new SortByProperty(null, "name", true)))).select(new ISelector<Entity, IssueLinkPrototype>() {
      public IssueLinkPrototype select(Entity it) {
        return new IssueLinkPrototype(it);
      }
    }));
  }


  @GET
  @Path("/{name}")
  public IssueLinkPrototype get_Name(@PathParam("name") String name) {
    IsLoggedInSecurityConstraint.check();
    // Resolves the path name with the flag set to true, the same setting every handler here uses
    // for a link type that is read, counted, updated or deleted.
    return new IssueLinkPrototype(EntityGetterUtil.getIssueLinkPrototype(name, true));
  }


  @GET
  @Path("/{name}/count")
  public Count get_NameCount(@PathParam("name") String name) {
    HasAdminReadSecurityConstraint.check();
    // The prototype is resolved twice by the same name: once to reach its persistent class
    // instance, cast to IssueLinkPrototypeImpl, and once as the argument to countUsages. The
    // resulting number is wrapped in a Count bean.
    return new Count(((IssueLinkPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(EntityGetterUtil.getIssueLinkPrototype(name, true), "IssueLinkPrototype")).countUsages(EntityGetterUtil.getIssueLinkPrototype(name, true)));
  }


  @PUT
  @Path("/{name}")
  public Response put_Name(@PathParam("name") String name, @QueryParam("outwardName") String outwardName, @QueryParam("inwardName") String inwardName, @QueryParam("directed") boolean directed, @QueryParam("aggregation") Boolean aggregation) {
    HasAdminWriteSecurityConstraint.check();
    // The lookup with flag false runs before any validation and its result is discarded. post_Name
    // makes the same call on a new name before renaming, so it acts as a check that comes before
    // anything is created.
    EntityGetterUtil.getIssueLinkPrototype(name, false);
    ResponseUtil.isRequired("outwardName", outwardName);
    // inwardName is required only for directed types; for an undirected type it may be null and
    // reaches the constructor as given.
    if (directed) {
      ResponseUtil.isRequired("inwardName", inwardName);
    }
    // aggregation is a boxed Boolean so a missing parameter shows up as null and defaults to false
    // here. directed is a primitive, so JAX-RS already gives false when it is absent.
    if (aggregation == null) {
      aggregation = false;
    }
    IssueLinkPrototypeImpl.constructor(name, outwardName, inwardName, directed, aggregation);
    return ResponseUtil.created(RestAdminUrls.getIssueLinkType(name));
  }


  @POST
  @Path("/{name}")
  public Response post_Name(@PathParam("name") String name, @QueryParam("newName") String newName, @QueryParam("outwardName") String outwardName, @QueryParam("inwardName") String inwardName, @QueryParam("directed") Boolean directed, @QueryParam("aggregation") Boolean aggregation) {
    HasAdminWriteSecurityConstraint.check();
    // Each field changes only when its parameter is supplied. directed and aggregation change when
    // not null, and the two names change only when non-empty, so an empty string never clears a
    // stored name.
    Entity linkType = EntityGetterUtil.getIssueLinkPrototype(name, true);
    if (directed != null) {
      PrimitiveAssociationSemantics.set(linkType, "directed", directed, Boolean.class);
    }
    if (aggregation != null) {
      PrimitiveAssociationSemantics.set(linkType, "aggregation", aggregation, Boolean.class);
    }
    if (outwardName != null && outwardName.length() > 0) {
      PrimitiveAssociationSemantics.set(linkType, "sourceToTarget", outwardName, String.class);
    }
    if (inwardName != null && inwardName.length() > 0) {
      PrimitiveAssociationSemantics.set(linkType, "targetToSource", inwardName, String.class);
    }
    // The old name is read before any rename, so it is the name the link type had when the request
    // arrived, and it is passed on to ResponseUtil.updated.
    String oldName = (String) PrimitiveAssociationSemantics.get(linkType, "name", String.class, null);
    // Renames only for a non-empty newName that differs from the stored name. For example, name
    // "relates" with newName "relates" skips this block, while newName "depends" first runs the
    // flag-false lookup and then overwrites the name.
    if (newName != null && newName.length() > 0 && isNotEqual(newName, oldName)) {
      EntityGetterUtil.getIssueLinkPrototype(newName, false);
      PrimitiveAssociationSemantics.set(linkType, "name", newName, String.class);
    }
    // The URL uses the name read back after the possible rename, so it points at the new name when
    // one was applied and at the old one otherwise.
    return ResponseUtil.updated(RestAdminUrls.getIssueLinkType((String) PrimitiveAssociationSemantics.get(linkType, "name", String.class, null)), oldName, newName);
  }


  @DELETE
  @Path("/{name}")
  public Response delete_Name(@PathParam("name") String name) {
    HasAdminWriteSecurityConstraint.check();
    Entity linkType = EntityGetterUtil.getIssueLinkPrototype(name, true);
    // Removal of the entity and the shape of the reply are left to ResponseUtil.deleted.
    return ResponseUtil.deleted(linkType);
  }

  // Null-aware inequality: two nulls count as equal, null against non-null counts as different,
  // and otherwise equals decides. For example, ("a", null) gives true and (null, null) gives
  // false.
  private static boolean isNotEqual(Object p1, Object p2) {
    return (p1 != null ? !p1.equals(p2) : p1 != p2);
  }
}
