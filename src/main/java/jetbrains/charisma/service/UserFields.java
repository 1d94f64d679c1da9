/*
 * Collects the users an issue refers to through its custom fields. For each field of the issue's
 * project, it reads the issue's value through the persistent class of the field's prototype, then
 * keeps the values that are User entities, whether the value is a single entity or a collection.
 * The LinkedHashSet drops duplicates and keeps the order in which fields and values are met.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "userFields": the users an issue is assigned to, the values of its user-typed custom fields.
 */
public class UserFields {

  public Set<Entity> getIssueAssignees(Entity issue) {
    Set<Entity> result = new LinkedHashSet<Entity>();
    for (Entity field : AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields")) {
      Entity prototype = AssociationSemantics.getToOne(field, "prototype");
      Object value = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);
      if (value instanceof Entity) {
        addUser((Entity) value, result);
      } else if (value instanceof Iterable) {
        for (Object element : (Iterable<?>) value) {
          if (element instanceof Entity) {
            addUser((Entity) element, result);
          }
        }
      }
    }
    return result;
  }

  private static void addUser(Entity value, Set<Entity> users) {
    if (DnqUtils._instanceOf(value, "User")) {
      users.add(value);
    }
  }
}
