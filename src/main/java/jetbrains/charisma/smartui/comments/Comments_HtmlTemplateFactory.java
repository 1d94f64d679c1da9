/*
 * Creates Comments_HtmlTemplateComponent instances for the template runtime, either through the
 * component's no-argument constructor or by passing the given parent, template name and parameter
 * map on.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Comments_HtmlTemplateFactory implements ITemplateFactory {
  public Comments_HtmlTemplateFactory() {}

  public TemplateComponent create() {
    return new Comments_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Comments_HtmlTemplateComponent(parent, name, params);
  }
}
