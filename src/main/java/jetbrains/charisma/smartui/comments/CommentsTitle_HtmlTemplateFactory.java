/*
 * Creates CommentsTitle_HtmlTemplateComponent instances for the template runtime: the no-argument
 * create yields a root component named CommentsTitle, and the other passes parent, name and
 * parameters through.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentsTitle_HtmlTemplateFactory implements ITemplateFactory {
  public CommentsTitle_HtmlTemplateFactory() {}

  public TemplateComponent create() {
    return new CommentsTitle_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommentsTitle_HtmlTemplateComponent(parent, name, params);
  }
}
