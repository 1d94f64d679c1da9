/*
 * Lets the template runtime create CommentUserInfoMobile components, either standalone with the
 * default template name or attached to a parent under a given name with parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentUserInfoMobile_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CommentUserInfoMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommentUserInfoMobile_HtmlTemplateComponent(parent, name, params);
  }
}
