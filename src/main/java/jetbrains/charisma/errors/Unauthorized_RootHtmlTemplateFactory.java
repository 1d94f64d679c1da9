/*
 * Creates the Unauthorized page component, either standalone under its fixed template name or
 * under a given parent with a name and parameters.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Unauthorized_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Unauthorized_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Unauthorized_RootHtmlTemplateComponent(parent, name, params);
  }
}
