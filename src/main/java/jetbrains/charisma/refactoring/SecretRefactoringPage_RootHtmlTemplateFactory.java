/*
 * Supplies SecretRefactoringPage root components. create() gives a top-level component named
 * "SecretRefactoringPage", while create(parent, name, params) attaches one to a parent under the
 * given name and parameters.
 */
package jetbrains.charisma.refactoring;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SecretRefactoringPage_RootHtmlTemplateFactory implements ITemplateFactory {

  public SecretRefactoringPage_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SecretRefactoringPage_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SecretRefactoringPage_RootHtmlTemplateComponent(parent, name, params);
  }

}
