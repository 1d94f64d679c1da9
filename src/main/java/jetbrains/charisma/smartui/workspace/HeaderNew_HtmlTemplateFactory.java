/*
 * Builds HeaderNew_HtmlTemplateComponent instances for the template runtime. The no-argument
 * create uses that component's no-argument constructor, and the three-argument create forwards
 * parent, name and parameters to the matching constructor.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HeaderNew_HtmlTemplateFactory implements ITemplateFactory {
  public HeaderNew_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new HeaderNew_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, final String pName, final Map<String, Object> pParameters) {
    return new HeaderNew_HtmlTemplateComponent(parent, pName, pParameters);
  }
}
