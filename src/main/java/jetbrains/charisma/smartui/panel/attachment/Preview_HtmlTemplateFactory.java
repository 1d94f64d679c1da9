/*
 * Factory for Preview_HtmlTemplateComponent: creates it either with the default "Preview" template
 * name or with a given parent, template name and parameters.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Preview_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Preview_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent pParent, final String pTemplateName, final Map<String, Object> pParameters) {
    return new Preview_HtmlTemplateComponent(pParent, pTemplateName, pParameters);
  }
}
