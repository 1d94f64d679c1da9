/*
 * Factory that gives the template runtime new ShortcutsDialog components, either as a standalone
 * root or under a given parent with a name and a parameter map.
 */
package jetbrains.charisma.smartui.help;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ShortcutsDialog_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ShortcutsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ShortcutsDialog_HtmlTemplateComponent(parent, name, params);
  }
}
