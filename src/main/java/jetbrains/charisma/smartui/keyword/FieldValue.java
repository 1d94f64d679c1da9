package jetbrains.charisma.smartui.keyword;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

/**
 * A value of a query field: an entity (project, user, tag...) or a string (a word, a date range, a custom field value).
 */
public class FieldValue<T> extends BaseFieldValue<T> {
  private final QueryField field;
  private final Entity project;

  public FieldValue(QueryField field, T value, String name, String description, Entity project) {
    super(value, name, description, 0);
    this.field = field;
    this.project = project;
  }

  public QueryField getField() {
    return field;
  }

  @Override
  public IField getAloneField() {
    return field;
  }

  @Override
  public Entity getMatchingProject() {
    return project;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && field.equals(((FieldValue) o).field);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public String toString() {
    return field.getUniqueId() + ":" + getName();
  }
}
