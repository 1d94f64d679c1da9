/*
 * Factory that creates ByProperties_HtmlTemplateComponent instances, either with the default name
 * and no parent or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ByProperties_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ByProperties_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ByProperties_HtmlTemplateComponent(parent, name, params);
  }
}
