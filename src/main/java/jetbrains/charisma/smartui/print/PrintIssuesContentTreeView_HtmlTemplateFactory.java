/*
 * Creates PrintIssuesContentTreeView components for the template runtime, either standalone under
 * the default template name or attached to a given parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PrintIssuesContentTreeView_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new PrintIssuesContentTreeView_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PrintIssuesContentTreeView_HtmlTemplateComponent(parent, name, params);
  }

}
