/*
 * Creates IssueRssDescription_HtmlTemplateComponent instances: the no-argument form uses the
 * component's default name without parameters, and the other passes parent, name and parameters
 * unchanged.
 */
package jetbrains.charisma.rss;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueRssDescription_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueRssDescription_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueRssDescription_HtmlTemplateComponent(parent, name, params);
  }
}
