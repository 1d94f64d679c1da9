/*
 * Creates WatchFoldersSideBar_HtmlTemplateComponent instances for the template runtime, either
 * with no arguments or for a given parent, ref name and parameter map passed straight to the
 * matching constructor.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WatchFoldersSideBar_HtmlTemplateFactory implements ITemplateFactory {
  public WatchFoldersSideBar_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WatchFoldersSideBar_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    return new WatchFoldersSideBar_HtmlTemplateComponent(parentTemplateComponent, refName, parameters);
  }
}
