/*
 * Adds extra inner-template entries to the JavaScript dependency record of each configured root
 * template, so that every root's dependency lists every configured dynamic inner template. Both
 * template-name collections are supplied through setters and must be set before addDependencies
 * runs. The dependency manager is looked up from the service locator as the
 * templateDependencyManager bean.
 */
package jetbrains.charisma.smartui.issueCommon;

import java.util.Collection;

import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.InnerTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateDependency;
import jetbrains.mps.webr.runtime.templateComponent.TemplateDependencyManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ExplicitDynamicInnerTemplatesJSDependensiesInjector {
  private Collection<String> myRootTemplates;
  private Collection<String> myDynamicInnerTemplates;

  /**
   * For each root template, resolves its class name and its JS dependency, then appends one
   * InnerTemplate per dynamic inner template, with the ref name "$FAKE$" followed by that
   * template's class name. Calling this again appends the same entries a second time, because new
   * objects are added on each call. An empty collection on either side adds nothing.
   */
  public void addDependencies() {
    CollectionSequence.fromCollection(getRootTemplates()).visitAll(new IVisitor<String>() {
      public void visit(final String rootTemplate) {
        final TemplateDependencyManager tdm = (TemplateDependencyManager) ServiceLocator.getBean("templateDependencyManager");
        String rootTemplateClassName = tdm.getTemplateClassName(rootTemplate);
        final TemplateDependency dep = tdm.getTemplateJsDependency(rootTemplateClassName);
        CollectionSequence.fromCollection(getDynamicInnerTemplates()).visitAll(new IVisitor<String>() {
          public void visit(String tpl) {
            String className = tdm.getTemplateClassName(tpl);
            InnerTemplate innerTemplate = new InnerTemplate(className);
            innerTemplate.setRefName("$FAKE$" + className);
            ListSequence.fromList(dep.getInnerTemplates()).addElement(innerTemplate);
          }
        });
      }
    });
  }

  public Collection<String> getRootTemplates() {
    return myRootTemplates;
  }

  public void setRootTemplates(Collection<String> rootTemplates) {
    myRootTemplates = rootTemplates;
  }

  public Collection<String> getDynamicInnerTemplates() {
    return myDynamicInnerTemplates;
  }

  public void setDynamicInnerTemplates(Collection<String> dynamicInnerTemplates) {
    myDynamicInnerTemplates = dynamicInnerTemplates;
  }
}
