package jetbrains.youtrack.api.parser;

import jetbrains.exodus.entitystore.Entity;

/**
 * A value of a field of the query language, as the query names it.
 */
public interface IFieldValue<T> {
  String getName();

  T getFieldValue();

  Entity getMatchingProject();
}
