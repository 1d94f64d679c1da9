/*
 * Factory for the access-denied component: the no-argument form builds it with the default
 * "AccessDenied" template name, the other attaches it to a given parent with the given name and
 * parameters.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AccessDenied_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new AccessDenied_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AccessDenied_RootHtmlTemplateComponent(parent, name, params);
  }
}
