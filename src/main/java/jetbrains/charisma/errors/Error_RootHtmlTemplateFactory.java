/*
 * Builds error page components: create() makes a standalone "Error" template, while the
 * three-argument form passes parent, name and parameters unchanged.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Error_RootHtmlTemplateFactory implements ITemplateFactory {


  public TemplateComponent create() {
    return new Error_RootHtmlTemplateComponent();

  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Error_RootHtmlTemplateComponent(parent, name, params);
  }

}
