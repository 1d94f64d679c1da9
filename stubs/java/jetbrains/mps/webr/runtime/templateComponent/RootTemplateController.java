// Stand-in for the webr page framework: the controller of a page, named by its root template; the servlet serves
// it at /<name>[/<id parameter>].
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class RootTemplateController extends ActionFactory {
  public RootTemplateController(String templateName) {
    super(templateName);
  }
}
