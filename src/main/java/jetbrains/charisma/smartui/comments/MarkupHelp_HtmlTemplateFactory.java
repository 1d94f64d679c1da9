/*
 * Creates MarkupHelp components for the template runtime, either as a root named "MarkupHelp" or
 * as a child under a given parent, name and parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MarkupHelp_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new MarkupHelp_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MarkupHelp_HtmlTemplateComponent(parent, name, params);
  }

}
