/*
 * Creates LastIssueComment components for the template runtime: with no arguments, a root
 * component named "LastIssueComment"; otherwise, a child attached to the given parent under the
 * given name and parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LastIssueComment_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new LastIssueComment_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new LastIssueComment_HtmlTemplateComponent(parent, name, params);
  }

}
