/*
 * Once the service locator reports initialisation done, fetches the bean named
 * explicitJSDependenciesInjector and calls its addDependencies.
 */
package jetbrains.charisma.smartui.issueCommon;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;

public class ExplicitAddWebrDynamicDepsToPublicScreensServiceLocatorListener extends ServiceLocatorAdapter {
  @Override
  public void onAfterInit() {
    // The bean is looked up by name; the cast throws ClassCastException if it is another type.
    ExplicitDynamicInnerTemplatesJSDependensiesInjector injector = (ExplicitDynamicInnerTemplatesJSDependensiesInjector) ServiceLocator.getBean("explicitJSDependenciesInjector");
    injector.addDependencies();
  }
}
