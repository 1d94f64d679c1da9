/*
 * Creates CommentVisibility components. The no-argument form uses the default template name, and
 * the three-argument form binds the component to a parent, a name and a parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentVisibility_HtmlTemplateFactory implements ITemplateFactory {

  public CommentVisibility_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommentVisibility_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommentVisibility_HtmlTemplateComponent(parent, name, params);
  }
}
