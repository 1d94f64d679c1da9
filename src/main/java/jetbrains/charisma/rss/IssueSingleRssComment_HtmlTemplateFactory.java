/*
 * Factory for IssueSingleRssComment_HtmlTemplateComponent: create() yields one with the default
 * template name, and the three-argument form passes the parent, the given id as template name, and
 * the parameter map.
 */
package jetbrains.charisma.rss;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueSingleRssComment_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueSingleRssComment_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, final String fictitiousContentId, Map<String, Object> parameters) {
    return new IssueSingleRssComment_HtmlTemplateComponent(parentTemplateComponent,fictitiousContentId,parameters);
  }

}
