/*
 * Creates IssueCommentsTitle_HtmlTemplateComponent instances for the template runtime: the
 * no-argument create yields a root component named IssueCommentsTitle, and the other passes
 * parent, name and parameters through.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueCommentsTitle_HtmlTemplateFactory implements ITemplateFactory {
  public IssueCommentsTitle_HtmlTemplateFactory() {}

  public TemplateComponent create() {
    return new IssueCommentsTitle_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueCommentsTitle_HtmlTemplateComponent(parent, name, params);
  }
}
