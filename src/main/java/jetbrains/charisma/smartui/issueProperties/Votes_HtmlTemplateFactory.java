/*
 * Supplies Votes_HtmlTemplateComponent instances: the no-argument create yields one named "Votes"
 * with no controller or parent, and the three-argument create passes parent, template name and
 * parameters through.
 */
package jetbrains.charisma.smartui.issueProperties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Votes_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new Votes_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new Votes_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }

}
