/*
 * Creates CommentText components. The no-argument form uses the component's default template name,
 * and the three-argument form attaches the component to a parent under the given name with the
 * given parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentText_HtmlTemplateFactory implements ITemplateFactory {

  public CommentText_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommentText_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommentText_HtmlTemplateComponent(parent, name, params);
  }
}
