/*
 * Lets the template runtime build IssueSummary components. create() gives one with no parent and
 * the default name, and create(parent, name, params) passes all three to the component's
 * constructor.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueSummary_HtmlTemplateFactory implements ITemplateFactory {

  public IssueSummary_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new IssueSummary_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueSummary_HtmlTemplateComponent(parent, name, params);
  }

}
