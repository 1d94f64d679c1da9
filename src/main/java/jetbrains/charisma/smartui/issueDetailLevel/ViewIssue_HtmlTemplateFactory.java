/*
 * Builds ViewIssue template components for the runtime. create() uses the no-argument constructor,
 * and create(parent, name, params) passes the parent, name and parameters to the component's
 * constructor.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewIssue_HtmlTemplateFactory implements ITemplateFactory {

  public ViewIssue_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new ViewIssue_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ViewIssue_HtmlTemplateComponent(parent, name, params);
  }

}
