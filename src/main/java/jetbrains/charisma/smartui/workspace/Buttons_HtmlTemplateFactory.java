/*
 * Builds Buttons_HtmlTemplateComponent instances for the template runtime. The no-argument create
 * gives a parentless component named "Buttons", and the three-argument create forwards parent,
 * name and parameters to the matching constructor.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Buttons_HtmlTemplateFactory implements ITemplateFactory {
  public Buttons_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Buttons_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, final String pName, final Map<String, Object> pParameters) {
    return new Buttons_HtmlTemplateComponent(parent, pName, pParameters);
  }
}
