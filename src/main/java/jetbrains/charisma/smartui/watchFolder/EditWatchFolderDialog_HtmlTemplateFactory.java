/*
 * Supplies new EditWatchFolderDialog_HtmlTemplateComponent instances to the template runtime,
 * either with no arguments or attached to a parent component, template name and parameter map.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditWatchFolderDialog_HtmlTemplateFactory implements ITemplateFactory {
  public EditWatchFolderDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EditWatchFolderDialog_HtmlTemplateComponent();
  }

  /**
   * The parent, name and parameter map go to the component constructor as given.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new EditWatchFolderDialog_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
