/*
 * Creates CustomShortcutsLoader template components, either standalone with no parent or under a
 * given parent with the supplied template name and parameters.
 */
package jetbrains.charisma.smartui.shortcuts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CustomShortcutsLoader_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CustomShortcutsLoader_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new CustomShortcutsLoader_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
