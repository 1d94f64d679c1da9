/*
 * Creates LinkPanel components, either standalone under the default "LinkPanel" template name or
 * as a named child of a parent with the given parameters.
 */
package jetbrains.charisma.smartui.panel.links;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LinkPanel_HtmlTemplateFactory implements ITemplateFactory {
  public LinkPanel_HtmlTemplateFactory() {}
  public TemplateComponent create() {
    return new LinkPanel_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    TemplateComponent child = new LinkPanel_HtmlTemplateComponent(parent, name, params);
    return child;
  }
}
