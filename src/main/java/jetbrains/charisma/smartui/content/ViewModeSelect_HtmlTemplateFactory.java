/*
 * Creates ViewModeSelect template components for the template runtime. The no-argument form uses
 * the fixed template name, and the other attaches the given parent, name and parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewModeSelect_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ViewModeSelect_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ViewModeSelect_HtmlTemplateComponent(parent, name, params);
  }
}
