/*
 * Lets the template runtime build IssueTagsInTitle components. create() gives one with no parent
 * and the default name, and create(parent, name, params) passes all three to the component's
 * constructor.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueTagsInTitle_HtmlTemplateFactory implements ITemplateFactory {

  public IssueTagsInTitle_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new IssueTagsInTitle_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueTagsInTitle_HtmlTemplateComponent(parent, name, params);
  }

}
