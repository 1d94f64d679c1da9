/*
 * Factory for the outdated-browser page component, creating it either standalone under its default
 * template name or as a named child of a given parent with parameters.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ChromeFrameInstall_RootHtmlTemplateFactory implements ITemplateFactory {

  public ChromeFrameInstall_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ChromeFrameInstall_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ChromeFrameInstall_RootHtmlTemplateComponent(parent, name, params);
  }

  
}
