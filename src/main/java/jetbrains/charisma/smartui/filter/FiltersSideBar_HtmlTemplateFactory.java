/*
 * Factory that builds FiltersSideBar_HtmlTemplateComponent instances, either with no arguments or
 * attached to a parent component under a given id with a map of argument types.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FiltersSideBar_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new FiltersSideBar_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String id, Map<String, Object> argTypes) {
    return new FiltersSideBar_HtmlTemplateComponent(parent, id, argTypes);
  }
}
