/*
 * Factory that creates IssueTitle_HtmlTemplateComponent instances, either with the default name
 * and no parent or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueTitle_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueTitle_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueTitle_HtmlTemplateComponent(parent, name, params);
  }
}
