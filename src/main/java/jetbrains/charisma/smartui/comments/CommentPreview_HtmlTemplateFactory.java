/*
 * Lets the template runtime create CommentPreview components, either on their own under the
 * default name, or under a parent with a given template name and parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentPreview_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new CommentPreview_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    return new CommentPreview_HtmlTemplateComponent(parentTemplateComponent, templateName, parameters);
  }
}
