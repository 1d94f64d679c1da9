// Stand-in for the webr page framework: the client scripts a template needs: its own and its inner templates'
// (a script is the classpath resource named after the template class, used when it exists).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.mps.webr.javascript.runtime.jsDependencies.InnerTemplate;

public class TemplateDependency {
  private final String templateClassName;
  private final List<InnerTemplate> innerTemplates = new ArrayList<InnerTemplate>();

  public TemplateDependency(String templateClassName) {
    this.templateClassName = templateClassName;
  }

  public List<InnerTemplate> getInnerTemplates() {
    return innerTemplates;
  }

  public Set<String> getScripts() {
    Set<String> result = new LinkedHashSet<String>();
    addScript(result, templateClassName);
    for (InnerTemplate inner : innerTemplates) {
      addScript(result, inner.getTemplateClassName());
    }
    return result;
  }

  private static void addScript(Set<String> scripts, String className) {
    if (className != null) {
      String path = className.replace('.', '/') + ".js";
      if (TemplateDependency.class.getClassLoader().getResource(path) != null) {
        scripts.add(path);
      }
    }
  }
}
