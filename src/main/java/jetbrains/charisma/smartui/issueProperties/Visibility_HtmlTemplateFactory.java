/*
 * Supplies Visibility_HtmlTemplateComponent instances to the template runtime: the no-argument
 * create uses that component's default constructor, and the three-argument create passes parent,
 * template name and parameters through unchanged.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Visibility_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new Visibility_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new Visibility_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }

}
