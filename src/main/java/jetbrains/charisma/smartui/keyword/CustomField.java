/*
 * Query-language field for one custom field prototype. Its id is 'cf-' plus the prototype's id,
 * and two fields compare equal by prototype. Each question about an issue goes through getValue,
 * which asks the prototype for the issue's value. names turns that value, single or multi-valued,
 * into strings, and hasUser tests it for a user entity. fillValues offers completions, matches
 * checks a query value against an issue, and getIssueValues and getSortKey describe an issue's
 * value. Value names match ignoring case.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.FieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

/**
 * A custom field of the projects ("priority: Critical", "#Critical", "for: me"): the values are named as they are
 * shown (an entity value by its name, login or full name).
 */
public class CustomField extends QueryField {
  private final Entity prototype;

  public CustomField(Entity prototype, String name, FieldAlias... aliases) {
    super("cf-" + prototype.toIdString(), name, aliases);
    this.prototype = prototype;
  }

  @Override
  public boolean isPrototyped() {
    return true;
  }

  @Override
  public Entity getCustomFieldPrototype() {
    return prototype;
  }

  private Object getValue(Entity issue) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);
  }

  /**
   * The names of the value (of each of its values for a multi-value field).
   */
  private static List<String> names(Object value, boolean all) {
    // Multi-value items are flattened recursively. An entity contributes its name, login and
    // fullName properties in that order, and with all false it stops at the first non-null one.
    // For example, an entity with no name, login 'admin' and fullName 'Administrator' gives
    // ['admin'], or ['admin', 'Administrator'] with all true. Any other non-null value gives
    // String.valueOf, and null gives an empty list.
    List<String> result = new ArrayList<String>();
    if (value instanceof Iterable) {
      for (Object item : (Iterable) value) {
        result.addAll(names(item, all));
      }
    } else if (value instanceof Entity) {
      for (String property : new String[]{"name", "login", "fullName"}) {
        String name = PrimitiveAssociationSemantics.get((Entity) value, property, String.class, null);
        if (name != null) {
          result.add(name);
          if (!(all)) {
            break;
          }
        }
      }
    } else if (value != null) {
      result.add(String.valueOf(value));
    }
    return result;
  }

  /**
   * True if the value is the user entity or, for a multi-value field, contains it at any depth.
   * Strings and null give false.
   */
  private static boolean hasUser(Object value, Entity user) {
    if (value instanceof Iterable) {
      for (Object item : (Iterable) value) {
        if (hasUser(item, user)) {
          return true;
        }
      }
      return false;
    }
    return value instanceof Entity && EntityOperations.equals((Entity) value, user);
  }

  /**
   * Returns the issues of each project that has this field. The projects are collected from the
   * prototype's project fields, then every Issue is scanned and kept if its project is among them.
   */
  private Iterable<Entity> getIssues() {
    Set<Entity> projects = new LinkedHashSet<Entity>();
    for (Entity projectField : AssociationSemantics.getToMany(prototype, "instances")) {
      projects.add(AssociationSemantics.getToOne(projectField, "project"));
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Entity issue : QueryOperations.queryGetAll("Issue")) {
      if (projects.contains(AssociationSemantics.getToOne(issue, "project"))) {
        result.add(issue);
      }
    }
    return result;
  }

  private FieldType getType() {
    return (FieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
  }

  /**
   * The values a query may name: the values of the field's bundles in the projects that have it, the users for a
   * field of users, and the values the issues hold.
   */
  @Override
  public void fillValues(PrefixIterable tree, Entity user) {
    // A field of users offers the users through UserField.putUsers and returns at once, so neither
    // bundle values nor issue values are added.
    if (getType().hasUserValues()) {
      UserField.putUsers(this, tree);
      return;
    }
    for (Entity projectField : AssociationSemantics.getToMany(prototype, "instances")) {
      Entity bundle = AssociationSemantics.getToOne(projectField, "bundle");
      if (bundle != null) {
        // Every value presentation of each project's bundle is offered, including values that no
        // issue holds yet.
        for (String name : ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getValuePresentations(bundle)) {
          tree.put(name, new FieldValue<String>(this, name, name, null, null));
        }
      }
    }
    for (Entity issue : getIssues()) {
      // Only the first name of each held value is offered, so a user value appears by name or
      // login but not also by full name.
      for (String name : names(getValue(issue), false)) {
        tree.put(name, new FieldValue<String>(this, name, name, null, null));
      }
    }
  }

  @Override
  public Iterable<IFieldValue> getSpecialValues(Entity user) {
    // "me" for a field whose values are users
    if (user == null || !(getType().hasUserValues())) {
      return Collections.emptyList();
    }
    // The 'me' value carries the user entity itself, so matches compares it by entity rather than
    // by name.
    return Collections.<IFieldValue>singletonList(new FieldValue<Entity>(this, user, UserField.ME, null, null));
  }

  @Override
  public TreeKeyLocation getAloneLocation() {
    return TreeKeyLocation.PRIMARY;
  }

  public boolean matches(Entity issue, IFieldValue value, IContext context, Entity user) {
    Object issueValue = getValue(issue);
    // An entity query value, such as the 'me' value, is matched against the issue's user values by
    // entity.
    if (value.getFieldValue() instanceof Entity) {
      return hasUser(issueValue, (Entity) value.getFieldValue());
    }
    // Other values are compared against every name, ignoring case. A query 'critical' matches a
    // held 'Critical', and a user value matches by login or by full name.
    for (String name : names(issueValue, true)) {
      if (name.equalsIgnoreCase(value.getName())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Iterable<IFieldValue> getIssueValues(Entity issue, Entity me, boolean useMeValue) {
    List<IFieldValue> result = new ArrayList<IFieldValue>();
    Object value = getValue(issue);
    // With useMeValue, a single entity value equal to me is reported only as 'me'. Every other
    // value is listed by its first names.
    if (useMeValue && value instanceof Entity && EntityOperations.equals((Entity) value, me)) {
      result.add(new FieldValue<Entity>(this, me, UserField.ME, null, null));
      return result;
    }
    for (String name : names(value, false)) {
      result.add(new FieldValue<String>(this, name, name, null, null));
    }
    return result;
  }

  @Override
  public Comparable getSortKey(Entity issue) {
    List<String> names = names(getValue(issue), false);
    // Returns the lower-cased first name, so 'Major' sorts as 'major'. The key is null when the
    // issue holds no value.
    return names.isEmpty() ? null : names.get(0).toLowerCase();
  }

  @Override
  public boolean isFilterGroup() {
    return true;
  }

  @Override
  public boolean equals(Object o) {
    // Two fields are equal when their prototypes are, and hashCode is built from the prototype as
    // well.
    return o instanceof CustomField && EntityOperations.equals(prototype, ((CustomField) o).prototype);
  }

  @Override
  public int hashCode() {
    return prototype.hashCode();
  }
}
