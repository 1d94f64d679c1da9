/*
 * Creates BrowserChecker_HtmlTemplateComponent instances. The no-argument form uses the default
 * name "BrowserChecker", and the other form passes parent, name and parameters through unchanged.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BrowserChecker_HtmlTemplateFactory implements ITemplateFactory {
  public BrowserChecker_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new BrowserChecker_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BrowserChecker_HtmlTemplateComponent(parent, name, params);
  }
}
