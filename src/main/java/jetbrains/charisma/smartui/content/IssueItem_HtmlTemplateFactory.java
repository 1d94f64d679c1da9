/*
 * Creates IssueItem components for the template runtime, either on its own with the default
 * IssueItem name or as a child with a parent, a ref name and parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueItem_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueItem_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new IssueItem_HtmlTemplateComponent(parent, refName, params);
  }
}
