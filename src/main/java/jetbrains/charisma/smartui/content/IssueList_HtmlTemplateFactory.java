/*
 * Creates IssueList components for the template runtime, either with no arguments or as a child
 * with a parent, a ref name and parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueList_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new IssueList_HtmlTemplateComponent(parent, refName, params);
  }
}
