/*
 * Builds DropdownLink_HtmlTemplateComponent instances for the template runtime. The no-argument
 * create gives a parentless component named "DropdownLink", and the three-argument create forwards
 * parent, name and parameters to the matching constructor.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DropdownLink_HtmlTemplateFactory implements ITemplateFactory {
  public DropdownLink_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new DropdownLink_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, final String pName, final Map<String, Object> pParameters) {
    return new DropdownLink_HtmlTemplateComponent(parent, pName, pParameters);
  }
}
