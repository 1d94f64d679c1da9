/*
 * Lets the template runtime create TopToolbar components, either standalone with the default
 * template name or as a named child with given parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TopToolbar_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TopToolbar_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TopToolbar_HtmlTemplateComponent(parent, name, params);
  }
}
