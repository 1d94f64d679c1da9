// Stand-in for the webr javascript runtime: a template used inside another one, whose client script the page of
// the outer template must load.
package jetbrains.mps.webr.javascript.runtime.jsDependencies;

public class InnerTemplate {
  private final String templateClassName;
  private String refName;

  public InnerTemplate(String templateClassName) {
    this.templateClassName = templateClassName;
  }

  public String getTemplateClassName() {
    return templateClassName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  public String getRefName() {
    return refName;
  }
}
