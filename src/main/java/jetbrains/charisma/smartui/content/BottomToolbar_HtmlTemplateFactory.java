/*
 * Factory that builds BottomToolbar_HtmlTemplateComponent instances, either with no arguments or
 * attached to a parent component under the given name, with the given template parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BottomToolbar_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new BottomToolbar_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BottomToolbar_HtmlTemplateComponent(parent, name, params);
  }
}
