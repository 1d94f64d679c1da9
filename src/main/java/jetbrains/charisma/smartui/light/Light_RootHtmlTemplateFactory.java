/*
 * Creates the "Light" page component for the template framework, either with its default template
 * name or attached to a given parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.light;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Light_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Light_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new Light_RootHtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }

}
