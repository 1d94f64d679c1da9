// Stand-in for the webr page framework: finds the templates of the application by name (the classes implementing
// ITemplateFactory under the base package, named <Template>_HtmlTemplateFactory or <Template>_RootHtmlTemplateFactory)
// and keeps the client-script dependencies of each template class.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

public class TemplateDependencyManager {
  protected static Log log = LogFactory.getLog(TemplateDependencyManager.class);
  private static final String[] FACTORY_SUFFIXES = {"_RootHtmlTemplateFactory", "_HtmlTemplateFactory"};
  private static final String[] COMPONENT_SUFFIXES = {"_RootHtmlTemplateComponent", "_HtmlTemplateComponent"};

  private final String basePackage = "jetbrains.charisma";
  private Map<String, String> factoryClassNames;
  private final Map<String, ITemplateFactory> factories = new HashMap<String, ITemplateFactory>();
  private final Map<String, TemplateDependency> dependencies = new HashMap<String, TemplateDependency>();

  public synchronized ITemplateFactory getTemplateFactory(String templateName) {
    ITemplateFactory factory = factories.get(templateName);
    if (factory == null) {
      String className = getFactoryClassNames().get(templateName);
      if (className == null) {
        throw new IllegalArgumentException("No template " + templateName);
      }
      try {
        factory = (ITemplateFactory) Class.forName(className).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Can't create the factory of template " + templateName, e);
      }
      factories.put(templateName, factory);
    }
    return factory;
  }

  public synchronized String getTemplateClassName(String templateName) {
    String factoryClassName = getFactoryClassNames().get(templateName);
    if (factoryClassName == null) {
      return null;
    }
    for (int i = 0; i < FACTORY_SUFFIXES.length; i++) {
      if (factoryClassName.endsWith(FACTORY_SUFFIXES[i])) {
        return factoryClassName.substring(0, factoryClassName.length() - FACTORY_SUFFIXES[i].length()) + COMPONENT_SUFFIXES[i];
      }
    }
    return null;
  }

  public synchronized TemplateDependency getTemplateJsDependency(String templateClassName) {
    TemplateDependency dependency = dependencies.get(templateClassName);
    if (dependency == null) {
      dependency = new TemplateDependency(templateClassName);
      dependencies.put(templateClassName, dependency);
    }
    return dependency;
  }

  private Map<String, String> getFactoryClassNames() {
    if (factoryClassNames == null) {
      factoryClassNames = new HashMap<String, String>();
      ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
      scanner.addIncludeFilter(new AssignableTypeFilter(ITemplateFactory.class));
      for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
        String className = candidate.getBeanClassName();
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        for (String suffix : FACTORY_SUFFIXES) {
          if (simpleName.endsWith(suffix)) {
            factoryClassNames.put(simpleName.substring(0, simpleName.length() - suffix.length()), className);
            break;
          }
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("Templates found: " + factoryClassNames.keySet());
      }
    }
    return factoryClassNames;
  }
}
