/*
 * Builds OneLineIssuePriority template components for the runtime. create() uses the component's
 * no-argument constructor, and create(parent, name, params) hands the parent, name and parameters
 * to its three-argument constructor.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class OneLineIssuePriority_HtmlTemplateFactory implements ITemplateFactory {

  public OneLineIssuePriority_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new OneLineIssuePriority_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new OneLineIssuePriority_HtmlTemplateComponent(parent, name, params);
  }

}
