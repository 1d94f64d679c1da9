/*
 * Builds Sidebars components, either standalone under the default "Sidebars" name or under a given
 * parent with a name and parameter map.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Sidebars_HtmlTemplateFactory implements ITemplateFactory {
  public Sidebars_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new Sidebars_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Sidebars_HtmlTemplateComponent(parent, name, params);
  }
}
