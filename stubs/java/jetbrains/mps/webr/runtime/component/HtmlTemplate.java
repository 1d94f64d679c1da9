// Stand-in for the webr page framework: client commands that re-render a template component (refresh), show a
// component loaded on demand (load) or hide it again (unload).
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.requestProcessor.JsCommand;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HtmlTemplate {
  private HtmlTemplate() {
  }

  public static JsCommand refresh(TemplateComponent component) {
    return new RefreshCommand(component);
  }

  public static JsCommand load(TemplateComponent component) {
    component.setLoaded(true);
    return new RefreshCommand(component);
  }

  public static JsCommand unload(TemplateComponent component) {
    component.setLoaded(false);
    return new RefreshCommand(component);
  }
}
