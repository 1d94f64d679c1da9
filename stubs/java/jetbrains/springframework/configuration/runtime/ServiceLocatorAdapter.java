// Stand-in for the maker's Spring configuration runtime: base class of the beans that the ServiceLocator
// calls once every bean of the context exists.
package jetbrains.springframework.configuration.runtime;

public abstract class ServiceLocatorAdapter {
  public abstract void onAfterInit();
}
