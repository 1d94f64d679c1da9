package jetbrains.charisma.smartui.light;

import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The bare page of the lightweight issue list and of the image viewer. Parameters: title, bodyClassName.
 */
public class Light_LayoutComponent extends LayoutComponent {
  public Light_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    this(templateActionController, "Light", templateParameters);
  }

  // the same bare page for the layouts of other names (Print, ReleaseNotes)
  protected Light_LayoutComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, templateName, templateParameters);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Error_LayoutComponent.renderHead(builderContext, getTemplateParameters().get("title"), (String) getTemplateParameters().get("bodyClassName"));
    renderNestedTemplate(builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }
}
