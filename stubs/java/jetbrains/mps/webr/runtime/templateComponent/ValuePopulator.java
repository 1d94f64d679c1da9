// Stand-in for the webr page framework: writes the posted value of a bound input back into the template's state.
package jetbrains.mps.webr.runtime.templateComponent;

public interface ValuePopulator {
  void populate(BoundValue boundValue, ITemplateComponentProvider provider);
}
