/*
 * Supplies VisibilityGroupName_HtmlTemplateComponent instances: the no-argument create yields one
 * named "VisibilityGroupName" with no controller or parent, and the other create passes parent,
 * name and parameters through.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VisibilityGroupName_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new VisibilityGroupName_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new VisibilityGroupName_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }

}
