// Stand-in for the webr page framework: the parameter of a page or dispatch action that its URL carries as the
// path segment after the name.
package jetbrains.mps.webr.runtime.templateComponent;

public class IdParameter {
  private final String name;
  private final String value;

  public IdParameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
