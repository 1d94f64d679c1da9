/*
 * Supplies new CommentSettings_HtmlTemplateComponent instances to the template runtime through the
 * ITemplateFactory interface, either standalone or under a parent component.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentSettings_HtmlTemplateFactory implements ITemplateFactory {
  /**
   * Uses the no-argument constructor, so no parent, reference name or parameter map is supplied.
   */
  public TemplateComponent create() {return new CommentSettings_HtmlTemplateComponent();}

  /**
   * Hands the parent, reference name and parameter map unchanged to the component's constructor.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {return new CommentSettings_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);}

}
