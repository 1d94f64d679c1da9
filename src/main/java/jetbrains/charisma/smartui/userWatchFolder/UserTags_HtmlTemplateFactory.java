/*
 * Creates "UserTags" components: create() uses the component's default template name, and the
 * three-argument form passes parent, name and parameters straight through.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserTags_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new UserTags_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UserTags_HtmlTemplateComponent(parent, name, params);
  }
}
