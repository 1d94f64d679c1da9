/*
 * Creates SelectAllIssues components. The no-argument form has no parent and uses the default
 * "SelectAllIssues" template name. The other form passes the parent, name and parameters through
 * unchanged.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectAllIssues_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SelectAllIssues_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new SelectAllIssues_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
