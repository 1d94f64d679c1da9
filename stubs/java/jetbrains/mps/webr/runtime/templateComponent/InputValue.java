// Stand-in for the webr page framework: the value an input of a template is rendered with; the values the page
// posts for the input are kept with it.
package jetbrains.mps.webr.runtime.templateComponent;

public class InputValue {
  private final Object value;
  private String[] postedValues;

  public InputValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  protected String[] getPostedValues() {
    return postedValues;
  }

  void populate(String[] posted, TemplateComponent component) {
    postedValues = posted;
  }
}
