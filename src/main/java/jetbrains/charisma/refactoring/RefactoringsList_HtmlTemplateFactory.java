/*
 * Supplies RefactoringsList components. create() gives a top-level one named "RefactoringsList",
 * while create(parent, name, params) attaches one to a parent under the given name and parameters.
 */
package jetbrains.charisma.refactoring;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RefactoringsList_HtmlTemplateFactory implements ITemplateFactory {

  public RefactoringsList_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new RefactoringsList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new RefactoringsList_HtmlTemplateComponent(parent, name, params);
  }

}
