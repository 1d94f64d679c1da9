// Stand-in for the webr page framework: the layout of a page; it renders the page's root template component
// (the nested one) where the layout's markup puts it.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

public abstract class LayoutComponent extends TemplateComponent {
  private TemplateComponent nestedTemplateComponent;

  public LayoutComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public void setNestedTemplateComponent(TemplateComponent nestedTemplateComponent) {
    this.nestedTemplateComponent = nestedTemplateComponent;
  }

  public TemplateComponent getNestedTemplateComponent() {
    return nestedTemplateComponent;
  }

  protected void renderNestedTemplate(TBuilderContext builderContext) {
    addChildTemplateComponent(nestedTemplateComponent.getTemplateName(), nestedTemplateComponent);
    buildTemplateComponent(nestedTemplateComponent, builderContext);
  }
}
