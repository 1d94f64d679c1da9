/*
 * Factory that builds Link_HtmlTemplateComponent instances, either with the default "Link"
 * template or attached to a given parent under a given name and parameters.
 */
package jetbrains.charisma.smartui.panel.links;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Link_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Link_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Link_HtmlTemplateComponent(parent, name, params);
  }
}
