package jetbrains.youtrack.api.customfields;

/**
 * Renders values of a custom field as text; an empty value shows the field's text for "no value".
 */
public abstract class FieldValueRenderer<V> {
  public final String nullValueText;

  public FieldValueRenderer(String nullValueText) {
    this.nullValueText = nullValueText;
  }

  public abstract String renderValue(V value, DetalizationLevel level);

  public String getPresentation(V value, DetalizationLevel level) {
    return value == null ? nullValueText : renderValue(value, level);
  }

  public String getPresentation(V value) {
    return getPresentation(value, DetalizationLevel.BASIC);
  }

  /**
   * The CSS class that shows the value (the color of an enum value); none by default.
   */
  public String getCssClass(V value) {
    return "";
  }
}
