/*
 * Creates FilterParamsCounter components: the no-argument form uses the default template name, and
 * the three-argument form attaches the new component to a parent under the given name and
 * parameters.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FilterParamsCounter_HtmlTemplateFactory implements ITemplateFactory {
  
  public TemplateComponent create() {
    return new FilterParamsCounter_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FilterParamsCounter_HtmlTemplateComponent(parent, name, params);
  }
  
}
