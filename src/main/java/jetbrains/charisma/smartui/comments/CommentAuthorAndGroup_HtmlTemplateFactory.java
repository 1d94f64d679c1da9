/*
 * Factory for CommentAuthorAndGroup template components: the no-argument create gives a top-level
 * instance named "CommentAuthorAndGroup", and the three-argument create nests one under the given
 * parent, name and parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentAuthorAndGroup_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CommentAuthorAndGroup_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommentAuthorAndGroup_HtmlTemplateComponent(parent, name, params);
  }
}
