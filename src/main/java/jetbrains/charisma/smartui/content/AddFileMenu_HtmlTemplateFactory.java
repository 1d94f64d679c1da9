/*
 * Factory for AddFileMenu components: the no-argument form uses the default "AddFileMenu" template
 * name, while the three-argument form attaches the component to a parent under a given name with
 * parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AddFileMenu_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new AddFileMenu_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AddFileMenu_HtmlTemplateComponent(parent, name, params);
  }
}
