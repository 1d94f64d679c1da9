/*
 * Creates UnsupportedBrowser_RootHtmlTemplateComponent instances for the template framework. The
 * no-argument form uses the default name "UnsupportedBrowser", and the other form passes parent,
 * name and parameters through. Neither sets an action controller.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UnsupportedBrowser_RootHtmlTemplateFactory implements ITemplateFactory {
  public UnsupportedBrowser_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new UnsupportedBrowser_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UnsupportedBrowser_RootHtmlTemplateComponent(parent, name, params);
  }
}
