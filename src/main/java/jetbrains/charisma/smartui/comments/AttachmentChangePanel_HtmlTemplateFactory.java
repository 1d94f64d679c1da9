/*
 * Creates AttachmentChangePanel template components, either standalone under the default template
 * name, or as a named child of a parent with the given parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AttachmentChangePanel_HtmlTemplateFactory implements ITemplateFactory {

  public AttachmentChangePanel_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new AttachmentChangePanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AttachmentChangePanel_HtmlTemplateComponent(parent, name, params);
  }
}
