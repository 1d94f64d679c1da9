/*
 * Creates EditCommentContent_HtmlTemplateComponent instances for the template runtime, either
 * through its no-argument constructor or by handing on the given parent, template name and
 * parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditCommentContent_HtmlTemplateFactory implements ITemplateFactory {
  public EditCommentContent_HtmlTemplateFactory() {}

  public TemplateComponent create() {
    return new EditCommentContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EditCommentContent_HtmlTemplateComponent(parent, name, params);
  }
}
