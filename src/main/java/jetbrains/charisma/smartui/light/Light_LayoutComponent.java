package jetbrains.charisma.smartui.light;

import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.function.HtmlStringUtil;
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
    builderContext.addScriptDependency(Error_LayoutComponent.JQUERY);
    builderContext.addScriptDependency(Error_LayoutComponent.SCRIPT);
    builderContext.addScriptDependency(Error_LayoutComponent.STYLE);
    builderContext.append("<!DOCTYPE html>");
    builderContext.appendNewLine();
    builderContext.append("<html>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<head>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<title>");
    builderContext.append(HtmlStringUtil.html(getTemplateParameters().get("title")));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</head>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<body class=\"");
    builderContext.append(HtmlStringUtil.html(getTemplateParameters().get("bodyClassName")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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
