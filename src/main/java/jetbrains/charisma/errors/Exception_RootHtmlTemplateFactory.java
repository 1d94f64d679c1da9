/*
 * Factory for the Exception root template. The no-argument create builds a standalone component,
 * and the three-argument create builds one nested under a parent with the given name and parameter
 * map.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Exception_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Exception_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new Exception_RootHtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
