/*
 * Creates IssuePermittedGroupIcon template components. The no-argument create gives a standalone
 * component with the default name, while the three-argument create attaches one to a parent with
 * the caller's name and parameters and no action controller.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssuePermittedGroupIcon_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssuePermittedGroupIcon_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    return new IssuePermittedGroupIcon_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
