/*
 * Builds Tag_RootHtmlTemplateComponent instances for the template runtime, either with no
 * arguments or nested under a parent template with the given name and parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Tag_RootHtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new Tag_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new Tag_RootHtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
