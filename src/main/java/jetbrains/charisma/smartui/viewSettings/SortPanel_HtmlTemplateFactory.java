/*
 * Supplies SortPanel template components through ITemplateFactory, either from the no-argument
 * constructor or bound to a parent component, a child name and a parameter map passed through
 * unchanged.
 */
package jetbrains.charisma.smartui.viewSettings;

public class SortPanel_HtmlTemplateFactory implements jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory {
  public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent create() {
    return new SortPanel_HtmlTemplateComponent();
  }

  public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent create(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parent, String name, java.util.Map<String,Object> params) {
    return new SortPanel_HtmlTemplateComponent(parent, name, params);
  }
}
