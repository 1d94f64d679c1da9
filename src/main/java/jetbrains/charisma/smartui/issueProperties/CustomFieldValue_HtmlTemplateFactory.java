/*
 * Factory for CustomFieldValue_HtmlTemplateComponent: one create method builds it with default
 * name and no parent, the other builds it under a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CustomFieldValue_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CustomFieldValue_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CustomFieldValue_HtmlTemplateComponent(parent, name, params);
  }
}
