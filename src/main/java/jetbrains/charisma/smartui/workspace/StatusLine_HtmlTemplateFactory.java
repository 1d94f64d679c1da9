/*
 * Builds StatusLine_HtmlTemplateComponent instances for the template runtime. The no-argument
 * create calls that component's no-argument constructor, while the three-argument create forwards
 * parent, name and parameters to the matching constructor.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class StatusLine_HtmlTemplateFactory implements ITemplateFactory {
  public StatusLine_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new StatusLine_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, final String pName, final Map<String, Object> pParameters) {
    return new StatusLine_HtmlTemplateComponent(parent, pName, pParameters);
  }
}
