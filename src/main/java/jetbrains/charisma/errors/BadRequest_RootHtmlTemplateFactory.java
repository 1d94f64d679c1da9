/*
 * Factory for the bad-request component: the no-argument form uses the default "BadRequest"
 * template name, the other attaches the component to a given parent with the given name and
 * parameters.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BadRequest_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new BadRequest_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BadRequest_RootHtmlTemplateComponent(parent, name, params);
  }
}
