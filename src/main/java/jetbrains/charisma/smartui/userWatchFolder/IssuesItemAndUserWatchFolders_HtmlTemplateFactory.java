/*
 * Creates IssuesItemAndUserWatchFolders components for the template runtime. With no arguments the
 * component's default template name is used; otherwise the parent, name and parameters go straight
 * to its constructor.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssuesItemAndUserWatchFolders_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssuesItemAndUserWatchFolders_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> otherParams) {
    return new IssuesItemAndUserWatchFolders_HtmlTemplateComponent(parent, name, otherParams);
  }
}
