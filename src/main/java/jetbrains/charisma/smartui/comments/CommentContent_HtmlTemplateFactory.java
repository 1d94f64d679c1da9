/*
 * Creates CommentContent template components, either standalone with the default template name or
 * as a named child of a parent.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentContent_HtmlTemplateFactory implements ITemplateFactory {
  public CommentContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new jetbrains.charisma.smartui.comments.CommentContent_HtmlTemplateComponent();
  }

  /**
   * The child is built with the given parent, name and parameters and has no action controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new jetbrains.charisma.smartui.comments.CommentContent_HtmlTemplateComponent(parent, name, params);
  }
}
