// Stand-in for the webr page framework: the client scripts a page loads; a script dependency is named by a
// qualified id ("jetbrains.mps.webr.jquery.jquery"), the classpath resource "<id with slashes>.js".
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class LinkUtil {
  public static final String DEFER_STRING = " defer=\"defer\"";

  private LinkUtil() {
  }

  public static void addScriptDependencies(TBuilderContext builderContext, Iterable<String> scriptIds) {
    for (String scriptId : scriptIds) {
      String path = scriptId.replace('.', '/') + ".js";
      if (LinkUtil.class.getClassLoader().getResource(path) != null) {
        builderContext.addScriptDependency(path);
      }
    }
  }

  public static void addDynamicTemplateScriptDependencies(TBuilderContext builderContext, String templateName) {
    TemplateDependencyManager manager = (TemplateDependencyManager) ServiceLocator.getBean("templateDependencyManager");
    String className = manager.getTemplateClassName(templateName);
    if (className != null) {
      for (String script : manager.getTemplateJsDependency(className).getScripts()) {
        builderContext.addScriptDependency(script);
      }
    }
  }
}
