/*
 * Creates "UserWatchFolders" components: create() uses the default template name, and the
 * three-argument form forwards parent, name and parameters to the matching constructor.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserWatchFolders_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new UserWatchFolders_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UserWatchFolders_HtmlTemplateComponent(parent, name, params);
  }
}
