/*
 * Lets the template runtime create CommentRelatedChange components, either with the no-argument
 * constructor or under a parent with a given template name and parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentRelatedChange_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new CommentRelatedChange_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    return new CommentRelatedChange_HtmlTemplateComponent(parentTemplateComponent, templateName, parameters);
  }
}
