/*
 * Hands out new release-notes root template components, either bare or bound to a parent
 * component, a reference name and a template parameter map.
 */
package jetbrains.charisma.smartui.releaseNotes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReleaseNotes_RootHtmlTemplateFactory implements ITemplateFactory {
  public ReleaseNotes_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {

    return new ReleaseNotes_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> templateParameters) {

    return new ReleaseNotes_RootHtmlTemplateComponent(parent, refName, templateParameters);
  }


}
