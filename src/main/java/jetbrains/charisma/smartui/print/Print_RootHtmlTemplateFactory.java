/*
 * Builds Print_RootHtmlTemplateComponent instances for the ITemplateFactory interface, either
 * standalone or attached to a parent component.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Print_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Print_RootHtmlTemplateComponent();
  }

  /**
   * Hands parent, name and params straight to the constructor without checking them for null.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Print_RootHtmlTemplateComponent(parent, name, params);
  }
}
