/*
 * Parses its name once into three facts: whether values are entities, whether there can be many,
 * and the kind. TYPES caches one instance per name for all threads. To read or write a value, the
 * field (a ProjectCustomField or a prototype) is mapped to its prototype, whose id names the issue
 * property or link. Plain types use that property, and entity types use a directed link, to-one
 * for "[1]" and to-many for "[*]". The single-value and many-value methods hand off to each other
 * when the type's arity differs.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.MultyValueRenderer;
import jetbrains.charisma.plugins.NamedEntity;
import jetbrains.charisma.plugins.SortableValueRenderer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

/**
 * A type of custom fields, named as "string", "integer", "float", "date", "period" (a value the issue keeps in a
 * property) or "enum", "state", "version", "build", "ownedField", "user" followed by "[1]" or "[*]" (one or many
 * entities: values of the field's bundle, or users, that the issue keeps in a link). One instance per name.
 */
public class FieldType extends CustomFieldType<Entity, Object> {
  /**
   * A concurrent map, so get can run on many threads at once.
   */
  private static final Map<String, FieldType> TYPES = new ConcurrentHashMap<String, FieldType>();

  private final boolean entityValues;
  private final boolean manyValues;
  private final String valueKind;

  /**
   * Example: "version[*]" has entity values, many values and kind "version"; "integer" has no
   * bracket and kind "integer"; any other bracketed suffix counts as one value.
   */
  private FieldType(String name) {
    setName(name);
    int bracket = name.indexOf('[');
    this.entityValues = bracket >= 0;
    this.manyValues = name.endsWith("[*]");
    this.valueKind = bracket >= 0 ? name.substring(0, bracket) : name;
  }

  public static FieldType get(String name) {
    // The plain get covers the usual hit; computeIfAbsent stores one instance per name even when
    // two threads miss at the same time.
    FieldType result = TYPES.get(name);
    if (result == null) {
      result = TYPES.computeIfAbsent(name, FieldType::new);
    }
    return result;
  }

  public boolean hasEntityValues() {
    return entityValues;
  }

  public boolean hasManyValues() {
    return manyValues;
  }

  public boolean hasUserValues() {
    return "user".equals(valueKind);
  }

  private static Entity prototypeOf(Entity field) {
    // A ProjectCustomField and its prototype lead to the same id, so the methods below accept
    // either.
    return DnqUtils._instanceOf(field, "ProjectCustomField") ? AssociationSemantics.getToOne(field, "prototype") : field;
  }

  private static String idOf(Entity field) {
    Entity prototype = prototypeOf(field);
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
  }

  /**
   * Entity types cannot be built from text and give null. Numbers are trimmed and parsed, so " 42
   * " gives 42 and bad text throws NumberFormatException. Dates and periods are parsed as longs,
   * and any other kind is returned unchanged.
   */
  public Object createValueFromString(String s) {
    if (s == null || entityValues) {
      return null;
    }
    if ("integer".equals(valueKind)) {
      return Integer.valueOf(s.trim());
    }
    if ("float".equals(valueKind)) {
      return Double.valueOf(s.trim());
    }
    if ("date".equals(valueKind) || "period".equals(valueKind)) {
      return Long.valueOf(s.trim());
    }
    return s;
  }

  public String createStringFromValue(Object value) {
    if (value instanceof Entity) {
      return elementName((Entity) value);
    }
    // Plain values pass through String.valueOf, so null becomes "null".
    return String.valueOf(value);
  }

  public FieldValueRenderer getValueRenderer(String locale) {
    return createRenderer("");
  }

  /**
   * Renders the values of the type, an empty value as the given text.
   */
  public FieldValueRenderer createRenderer(String emptyText) {
    if (!(entityValues)) {
      return new FieldValueRenderer<Object>(emptyText) {
        public String renderValue(Object value, DetalizationLevel level) {
          return String.valueOf(value);
        }
      };
    }
    // Renders each entity by elementName and supports eager sorting by that same name.
    SortableValueRenderer<Entity> single = new SortableValueRenderer<Entity>(emptyText) {
      public String renderValue(Entity value, DetalizationLevel level) {
        return elementName(value);
      }

      protected boolean isEagerSortSupported(DetalizationLevel level) {
        return true;
      }

      protected List<NamedEntity<Entity>> wrapValuesForEagerSort(Iterable<Entity> values) {
        List<NamedEntity<Entity>> result = new ArrayList<NamedEntity<Entity>>();
        for (Entity value : values) {
          result.add(new NamedEntity<Entity>(value, elementName(value)));
        }
        return result;
      }
    };
    // A many-valued type wraps the single renderer in MultyValueRenderer.
    return manyValues ? new MultyValueRenderer<Entity>(single) : single;
  }

  private String elementName(Entity value) {
    // Users show their full name; if it is empty they show their login, or "<no user>" when the
    // login is unset.
    if (hasUserValues()) {
      String fullName = (String) PrimitiveAssociationSemantics.get(value, "fullName", String.class, null);
      return fullName != null && fullName.length() > 0 ? fullName : (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>");
    }
    return (String) PrimitiveAssociationSemantics.get(value, "name", String.class, "");
  }

  public void setValue(Entity issue, Entity field, Object value) {
    String id = idOf(field);
    if (!(entityValues)) {
      // The value is cast to Comparable, so plain values must be comparable, such as Integer,
      // Double, Long or String.
      PrimitiveAssociationSemantics.set(issue, id, (Comparable) value);
    } else if (manyValues) {
      // The values are copied into a list before setValues clears the link.
      setValues(issue, field, value == null ? null : Sequence.fromIterable((Iterable<Object>) value).toListSequence());
    } else {
      DirectedAssociationSemantics.setToOne(issue, id, (Entity) value);
    }
  }

  public void setValues(Entity issue, Entity field, Iterable<Object> values) {
    if (!(manyValues)) {
      // A single-value type keeps only the first of the given values.
      setValue(issue, field, values == null ? null : Sequence.fromIterable(values).first());
      return;
    }
    String id = idOf(field);
    // Clearing before adding leaves the issue with exactly the given entities; null values leaves
    // the link empty.
    DirectedAssociationSemantics.clearToMany(issue, id);
    if (values != null) {
      for (Object value : values) {
        DirectedAssociationSemantics.createToMany(issue, id, (Entity) value);
      }
    }
  }

  public void addValue(Entity issue, Entity field, Object value) {
    // On a single-value type, adding a value replaces the current one.
    if (!(manyValues)) {
      setValue(issue, field, value);
      return;
    }
    DirectedAssociationSemantics.createToMany(issue, idOf(field), (Entity) value);
  }

  public void removeValue(Entity issue, Entity field, Object value) {
    if (!(manyValues)) {
      // On a single-value type the field is cleared whatever value is passed.
      setValue(issue, field, null);
      return;
    }
    DirectedAssociationSemantics.removeToMany(issue, idOf(field), (Entity) value);
  }

  public Object getValue(Entity issue, Entity field) {
    String id = idOf(field);
    if (!(entityValues)) {
      return PrimitiveAssociationSemantics.get(issue, id, null);
    }
    // Returns the link itself for many values, or the one entity (or null) for a single value.
    return manyValues ? AssociationSemantics.getToMany(issue, id) : AssociationSemantics.getToOne(issue, id);
  }

  /**
   * Flattens the value into a list: each entity of a many-valued field, a one-item list for a
   * single value, or an empty list for null.
   */
  public Iterable<Object> getValues(Entity issue, Entity field) {
    List<Object> result = new ArrayList<Object>();
    Object value = getValue(issue, field);
    if (value instanceof Iterable) {
      for (Object it : (Iterable<?>) value) {
        result.add(it);
      }
    } else if (value != null) {
      result.add(value);
    }
    return result;
  }
}
