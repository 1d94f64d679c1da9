/*
 * Checks that the caller may read a named custom field of a project, in three steps that must run
 * in this order. The project must exist, a field with that prototype name must be attached to it,
 * and that field must be read-accessible. Each failure throws its own REST error.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public class RequireReadPermissionToProjectFieldSecurityConstraint {
  public static void check(final String projectId, final String fieldName) {
    Entity project = ProjectImpl.findProject(projectId);
    // A missing project is reported as forbidden rather than not found, so the response does not
    // tell an absent project apart from an inaccessible one.
    if (EntityOperations.equals(project, null)) {
      throw new ForbiddenException("You have no permission for project [ " + projectId + " ]");
    }
    // Searches only this project's fields, matching through the linked CustomFieldPrototype whose
    // name equals fieldName, and takes the first match.
    Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", fieldName), "CustomFieldPrototype")));
    // Unlike a missing project, a field missing from an existing project is reported as not found.
    if (EntityOperations.equals(field, null)) {
      throw new RESTNotFoundException("No field with name [ " + fieldName + " ] found attached to project [ " + projectId + " ]");
    }
    // Read access is decided by the ProjectCustomField class instance for this specific field
    // entity.
    if (!((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isReadAccessible(field)) {
      throw new ForbiddenException("You have no permission for field [ " + fieldName + " ] in project [ " + projectId + " ]");
    }
  }
}
