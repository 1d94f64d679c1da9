/*
 * Creates WatchFolder_HtmlTemplateComponent instances for the template runtime, either standalone
 * with the "WatchFolder" name or attached to a parent under a given ref name with parameters.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WatchFolder_HtmlTemplateFactory implements ITemplateFactory {
  public WatchFolder_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WatchFolder_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    return new WatchFolder_HtmlTemplateComponent(parentTemplateComponent, refName, parameters);
  }
}
