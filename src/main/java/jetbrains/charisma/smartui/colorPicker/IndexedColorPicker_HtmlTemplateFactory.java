/*
 * Creates IndexedColorPicker template components, either standalone under the default template
 * name, or as a named child of a parent with the given parameter map.
 */
package jetbrains.charisma.smartui.colorPicker;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IndexedColorPicker_HtmlTemplateFactory implements ITemplateFactory {

  public IndexedColorPicker_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IndexedColorPicker_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IndexedColorPicker_HtmlTemplateComponent(parent, name, params);
  }
}
