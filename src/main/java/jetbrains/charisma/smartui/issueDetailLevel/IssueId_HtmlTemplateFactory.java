/*
 * Factory for the issue ID component: create() gives a standalone component named "IssueId", and
 * the three-argument create attaches one to a parent with the given name and parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueId_HtmlTemplateFactory implements ITemplateFactory {
  public IssueId_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueId_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueId_HtmlTemplateComponent(parent, name, params);
  }
}
