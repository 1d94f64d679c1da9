/*
 * Builds a new WatchFolderMenu_HtmlTemplateComponent on each call, either standalone or attached
 * to a parent with a template name and parameters.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WatchFolderMenu_HtmlTemplateFactory implements ITemplateFactory {
  public WatchFolderMenu_HtmlTemplateFactory() {
  }

  /**
   * Creates the component without any parent, name or parameters.
   */
  public TemplateComponent create() {
    return new WatchFolderMenu_HtmlTemplateComponent();
  }

  /**
   * Passes all three arguments unchanged to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new WatchFolderMenu_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
