/*
 * Base for a custom field type with entity type T and value type V. Subclasses convert values to
 * and from strings, give a renderer for a locale, and read or write the field on an issue entity,
 * given the project custom field entity, either as one value or as a collection of values. The
 * name is a plain settable property.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CustomFieldType<T extends Entity, V> {
  private String myName;

  @Nullable
  public abstract V createValueFromString(@Nullable String s);

  @NotNull
  public abstract String createStringFromValue(@NotNull V value);

  @NotNull
  public abstract FieldValueRenderer getValueRenderer(@NotNull String locale);

  public abstract void setValue(@NotNull Entity issue, @NotNull Entity projectCustomField, @Nullable V value);

  public abstract void setValues(@NotNull Entity issue, @NotNull Entity projectCustomField, @Nullable Iterable<Object> values);

  /**
   * Both addValue and removeValue throw unless a subclass overrides them, so callers may only use
   * them with types that do.
   */
  public void addValue(@NotNull Entity issue, @NotNull Entity projectCustomField, @NotNull Object value) {
    throw new UnsupportedOperationException();
  }

  public void removeValue(@NotNull Entity issue, @NotNull Entity projectCustomField, @NotNull Object value) {
    throw new UnsupportedOperationException();
  }

  @Nullable
  public abstract V getValue(@NotNull Entity issue, @NotNull Entity projectCustomField);

  @NotNull
  public abstract Iterable<Object> getValues(@NotNull Entity issue, @NotNull Entity projectCustomField);

  /**
   * Whether the pages show fields of the type (all types do unless one says otherwise).
   */
  public boolean isAccessibleInOldUi() {
    return true;
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }
}
