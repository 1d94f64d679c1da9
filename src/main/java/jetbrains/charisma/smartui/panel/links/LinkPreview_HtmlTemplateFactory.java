/*
 * Creates LinkPreview template components for the template runtime: create() uses the component's
 * default "LinkPreview" name with no parent, and the three-argument form passes parent, name and
 * parameters to the matching constructor.
 */
package jetbrains.charisma.smartui.panel.links;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LinkPreview_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new LinkPreview_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new LinkPreview_HtmlTemplateComponent(
      parent, 
      name, 
      params
    );
  }
}
