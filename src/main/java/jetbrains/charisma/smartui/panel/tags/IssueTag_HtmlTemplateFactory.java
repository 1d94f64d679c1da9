/*
 * Creates IssueTag components, either standalone under the fixed name "IssueTag" or as a named
 * child of a parent with the given parameters.
 */
package jetbrains.charisma.smartui.panel.tags;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueTag_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueTag_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueTag_HtmlTemplateComponent(parent, name, params);
  }
}
