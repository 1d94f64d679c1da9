/*
 * Creates footer components for the framework: create() gives one named "FooterContent" without a
 * parent, while the three-argument create attaches it to the given parent with the given name and
 * parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FooterContent_HtmlTemplateFactory implements ITemplateFactory {

  public FooterContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new FooterContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FooterContent_HtmlTemplateComponent(parent, name, params);
  }
}
