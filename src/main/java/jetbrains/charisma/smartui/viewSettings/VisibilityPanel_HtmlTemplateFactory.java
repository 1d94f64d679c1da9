/*
 * Supplies VisibilityPanel template components through ITemplateFactory, either as a root
 * component named VisibilityPanel or attached to a given parent under a given name with the given
 * parameters.
 */
package jetbrains.charisma.smartui.viewSettings;

public class VisibilityPanel_HtmlTemplateFactory implements jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory {
  public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent create() {
    return new VisibilityPanel_HtmlTemplateComponent();
  }

  public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent create(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parent, String name, java.util.Map<String,Object> params) {
    return new VisibilityPanel_HtmlTemplateComponent(parent, name, params);
  }
}
