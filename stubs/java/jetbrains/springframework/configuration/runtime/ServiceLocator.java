// Stand-in for the maker's Spring configuration runtime: static access to the beans of the program's
// Spring ApplicationContext, which the start hands in with init().
package jetbrains.springframework.configuration.runtime;

import java.io.IOException;

import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;

public class ServiceLocator {
  private static volatile ApplicationContext context;

  private ServiceLocator() {
  }

  public static void init(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  // Tells the ServiceLocatorAdapter beans that the program's beans and persistent classes are ready
  public static void fireAfterInit() {
    for (ServiceLocatorAdapter listener : context.getBeansOfType(ServiceLocatorAdapter.class).values()) {
      listener.onAfterInit();
    }
  }

  public static boolean isInited() {
    return context != null;
  }

  @SuppressWarnings("unchecked")
  public static <T> T getBean(String name) {
    return (T) context.getBean(name);
  }

  public static <T> T getOptionalBean(String name) {
    return beanDefined(name) ? ServiceLocator.<T>getBean(name) : null;
  }

  public static boolean beanDefined(String name) {
    return context != null && context.containsBean(name);
  }

  public static Resource[] getResources(String pattern) throws IOException {
    return context.getResources(pattern);
  }
}
