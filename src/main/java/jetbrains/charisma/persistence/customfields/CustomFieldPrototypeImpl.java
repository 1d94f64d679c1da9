package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A custom field whose values issues keep (entity CustomFieldPrototype).
 */
public class CustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {
  private static String __ENTITY_TYPE__ = "CustomFieldPrototype";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name, String typeName) {
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, typeName, __ENTITY_TYPE__);
  }

  public static Entity find(String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }

  /**
   * The field of the name; made with the type if there is none.
   */
  public static Entity findOrCreate(String name, String typeName) {
    Entity result = find(name);
    return result != null ? result : constructor(name, typeName);
  }

  /**
   * The issue's value of the field: a value, an entity, or the entities of a field with many values.
   */
  public Object getValue(Entity issue, Entity prototype) {
    return getType(prototype).getValue(issue, prototype);
  }

  @SuppressWarnings("unchecked")
  public void setValue(Entity issue, Object value, Entity prototype) {
    CustomFieldType type = getType(prototype);
    type.setValue(issue, prototype, value);
  }
}
