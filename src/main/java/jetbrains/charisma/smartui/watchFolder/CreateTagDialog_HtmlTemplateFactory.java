/*
 * Supplies new CreateTagDialog_HtmlTemplateComponent instances to the template runtime, either
 * with no arguments or attached to a parent component, template name and parameter map.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CreateTagDialog_HtmlTemplateFactory implements ITemplateFactory {
  public CreateTagDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CreateTagDialog_HtmlTemplateComponent();
  }

  /**
   * The parent, name and parameter map go to the component constructor as given.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new CreateTagDialog_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
