/*
 * Builds Comment_HtmlTemplateComponent instances for the template runtime, either bare or bound to
 * a parent component, template name and parameter map passed through unchanged.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Comment_HtmlTemplateFactory implements ITemplateFactory {
  public Comment_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Comment_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new Comment_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
