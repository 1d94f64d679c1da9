/*
 * Creates AddComment template components, either standalone or as a named child of a parent with
 * the given parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AddComment_HtmlTemplateFactory implements ITemplateFactory {

  public AddComment_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new AddComment_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AddComment_HtmlTemplateComponent(parent, name, params);
  }
}
