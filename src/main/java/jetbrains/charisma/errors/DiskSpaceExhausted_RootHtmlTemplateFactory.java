/*
 * Factory for the disk-space error page component, creating it either standalone under its default
 * template name or as a named child of a given parent with parameters.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DiskSpaceExhausted_RootHtmlTemplateFactory implements ITemplateFactory {

  public DiskSpaceExhausted_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new DiskSpaceExhausted_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DiskSpaceExhausted_RootHtmlTemplateComponent(parent, name, params);
  }

  
}
