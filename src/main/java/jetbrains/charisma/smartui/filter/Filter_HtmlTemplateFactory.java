/*
 * Creates Filter components: the no-argument form uses the default template name, and the
 * three-argument form attaches the new component to a parent with the given name and parameters.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Filter_HtmlTemplateFactory implements ITemplateFactory {
  
  public TemplateComponent create() {
    return new Filter_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Filter_HtmlTemplateComponent(parent, name, params);
  }
  
}
