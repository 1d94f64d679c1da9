/*
 * Supplies ViewSettingsDialog template components through ITemplateFactory, either from the
 * no-argument constructor or attached to a given parent component under a given name with the
 * given parameter map.
 */
package jetbrains.charisma.smartui.viewSettings;

public class ViewSettingsDialog_HtmlTemplateFactory implements jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory {
  public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent create() {
    return new ViewSettingsDialog_HtmlTemplateComponent();
  }

  public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent create(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parent, String name, java.util.Map<String,Object> params) {
    return new ViewSettingsDialog_HtmlTemplateComponent(parent, name, params);
  }
}
