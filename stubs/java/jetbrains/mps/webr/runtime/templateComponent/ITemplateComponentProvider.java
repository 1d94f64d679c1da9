// Stand-in for the webr page framework: gives the template component that is being built or populated.
package jetbrains.mps.webr.runtime.templateComponent;

public interface ITemplateComponentProvider {
  TemplateComponent getCurrentTemplateComponent();
}
