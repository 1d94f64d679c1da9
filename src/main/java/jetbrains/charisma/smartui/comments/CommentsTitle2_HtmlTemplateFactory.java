/*
 * Builds CommentsTitle2_HtmlTemplateComponent instances for the template runtime, either with the
 * default template name or bound to a given parent, name and parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentsTitle2_HtmlTemplateFactory implements ITemplateFactory {
  public CommentsTitle2_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommentsTitle2_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new CommentsTitle2_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
