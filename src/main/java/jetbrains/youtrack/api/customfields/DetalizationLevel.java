package jetbrains.youtrack.api.customfields;

/**
 * How much of a field value a renderer shows: the bare value, the usual text, or everything.
 */
public enum DetalizationLevel {
  PRIMITIVE,
  BASIC,
  FULL
}
