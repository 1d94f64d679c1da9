/*
 * Creates the AttachActions component for the template engine: with no arguments it uses the
 * default template name, otherwise the given parent, name and parameters.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AttachActions_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new AttachActions_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AttachActions_HtmlTemplateComponent(parent, name, params);
  }
}
