/*
 * Builds Search root page components for the template runtime: with no arguments a standalone
 * "Search" component with no controller, or one nested under a given parent with the given name
 * and parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Search_RootHtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new Search_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new Search_RootHtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
