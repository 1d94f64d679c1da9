/*
 * Builds the JAX-RS responses and request checks shared by admin REST resources. These are
 * created, updated and deleted responses with the right status and location, existence assertions,
 * and required-parameter checks that stop the request with a 400 response. Deletion helpers change
 * the store before the response is built.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;

import webr.framework.url.UrlUtil;

public class ResponseUtil {
  public static Response created(UrlUtil.Url url) {
    return Response.created(url.toURI()).build();
  }

  /**
   * A null entity gives 204 No Content. Otherwise the entity is removed and a 200 with a UTF-8
   * plain-text type is returned. When blocked is true, the call first waits for the permission
   * cache to be recalculated.
   */
  public static Response deleted(Entity entity, boolean blocked) {
    if (EntityOperations.equals(entity, null)) {
      return Response.noContent().build();
    } else {
      EntityOperations.remove(entity);
      if (blocked) {
        RestUtil.waitForPermissionCacheRecalculation();
      }
      return Response.ok().type(MediaType.TEXT_PLAIN_TYPE + ";charset=UTF-8").build();
    }
  }

  /**
   * Hard delete that does not wait for the permission cache.
   */
  public static Response deleted(Entity entity) {
    return deleted(entity, false);
  }

  /**
   * Soft delete that sets the deleted flag and keeps the entity; a null entity still gives 204.
   */
  public static Response markDeleted(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      return Response.noContent().build();
    }
    PrimitiveAssociationSemantics.set(entity, "deleted", true);
    return Response.ok().build();
  }

  public static Response updated(UrlUtil.Url url, String oldName, String newName) {
    Response response;
    // A non-empty new name that differs from the old one counts as a move. For example, renaming A
    // to B gives 301 with the new location, while a null, empty or unchanged name gives 204.
    if (newName != null && newName.length() > 0 && notEqual(newName, oldName)) {
      response = Response.status(Response.Status.MOVED_PERMANENTLY).location(url.toURI()).build();
    } else {
      response = Response.noContent().build();
    }
    return response;
  }

  /**
   * Only null counts as absent. Throws not-found when the entity should exist but is null, and
   * already-exists when it should not exist but does.
   */
  public static void assertExist(String entityType, Object entity, String name, boolean shouldExist) {
    boolean exists = entity != null;
    if (shouldExist && !exists) {
      throw new RESTNotFoundException(entityType, name);
    }
    if (!shouldExist && exists) {
      throw new RESTAlreadyExistsException(entityType, name);
    }
  }

  public static void ensure(String name, boolean condition, String message) {
    if (!condition) {
      // The message goes in the entity-tag header of a 400 response, and the thrown
      // WebApplicationException ends the calling method here.
      Response.ResponseBuilder resp = Response.status(Response.Status.BAD_REQUEST).tag(message);
      throw new WebApplicationException(resp.build());
    }
  }

  public static void isRequired(String name, Object value) {
    ensure(name, value != null, name + " is required");
  }

  /**
   * This String overload also rejects empty strings, while the Object overload rejects only null.
   * The compiler picks the overload by the argument's static type.
   */
  public static void isRequired(String name, String value) {
    ensure(name, value != null && value.length() > 0, name + " is required");
  }

  public static void isRequired(String name, String value, String message) {
    ensure(name, value != null && value.length() > 0, message);
  }

  /**
   * Null-aware inequality: two nulls are equal, and null against non-null is unequal.
   */
  private static boolean notEqual(Object obj1, Object obj2) {
    return obj1 != null ? !obj1.equals(obj2) : obj1 != obj2;
  }
}
