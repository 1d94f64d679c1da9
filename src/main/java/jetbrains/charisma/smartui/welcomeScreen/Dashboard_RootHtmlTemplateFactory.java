/*
 * Creates Dashboard root components for the framework: create() gives one with the default
 * "Dashboard" name and no parent, while the three-argument create attaches it to the given parent
 * with the given name and parameters.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Dashboard_RootHtmlTemplateFactory implements ITemplateFactory {

  public Dashboard_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Dashboard_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Dashboard_RootHtmlTemplateComponent(parent, name, params);
  }
}
