/*
 * Lets the template runtime create UpdateAttachmentDialog components through ITemplateFactory,
 * either with no arguments or as a child of a given parent with a template name and parameter map,
 * each call returning a new instance.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UpdateAttachmentDialog_HtmlTemplateFactory implements ITemplateFactory {
  public UpdateAttachmentDialog_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new UpdateAttachmentDialog_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTC, String templateName, Map<String, Object> params) {
    return new UpdateAttachmentDialog_HtmlTemplateComponent(parentTC, templateName, params);
  }
}
