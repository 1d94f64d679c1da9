/*
 * Factory for the maintenance page. create() builds a standalone component named
 * MaintenanceInProgress, and the three-argument create nests one under a parent with the given
 * name and parameter map.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MaintenanceInProgress_RootHtmlTemplateFactory implements ITemplateFactory {
  public MaintenanceInProgress_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MaintenanceInProgress_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new MaintenanceInProgress_RootHtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
