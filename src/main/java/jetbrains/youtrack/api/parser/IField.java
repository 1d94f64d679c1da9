package jetbrains.youtrack.api.parser;

import jetbrains.exodus.entitystore.Entity;

/**
 * A field of the query language ("project", "by", a custom field...): its names, its values, how it filters,
 * sorts and shows issues.
 */
public interface IField {
  String getUniqueId();

  String getPresentation();

  String getSortName();

  Iterable<FieldAlias> getAliases();

  boolean isVisible(Entity user);

  void setVisible(Entity user, Boolean visible);

  /**
   * The bit of the field in a user's visibility settings; 0 for a field with a prototype.
   */
  int getVisibilityMask();

  boolean isPrototyped();

  Entity getCustomFieldPrototype();

  boolean isReadOnlyField();

  /**
   * The values the issues have in this field, the most used first.
   */
  Iterable<IFieldValue> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity me, boolean useMeValue);

  /**
   * The issues whose field has the value.
   */
  Iterable<Entity> filter(IFieldValue value, IContext context, Entity user);
}
