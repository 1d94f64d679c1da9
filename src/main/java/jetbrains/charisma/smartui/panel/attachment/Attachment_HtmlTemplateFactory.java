/*
 * Builds Attachment_HtmlTemplateComponent instances, either standalone or attached to a parent
 * under a name with parameters.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Attachment_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new jetbrains.charisma.smartui.panel.attachment.Attachment_HtmlTemplateComponent();
  }

  /**
   * The parent, name and params go straight to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Attachment_HtmlTemplateComponent(parent, name, params);
  }
}
