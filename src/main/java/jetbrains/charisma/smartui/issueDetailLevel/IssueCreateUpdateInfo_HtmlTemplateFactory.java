/*
 * Factory for the issue create/update info component: create() gives a standalone component with
 * the default template name, and the three-argument create attaches one to a parent under the
 * given name and parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueCreateUpdateInfo_HtmlTemplateFactory implements ITemplateFactory {
  public IssueCreateUpdateInfo_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueCreateUpdateInfo_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueCreateUpdateInfo_HtmlTemplateComponent(parent, name, params);
  }
}
