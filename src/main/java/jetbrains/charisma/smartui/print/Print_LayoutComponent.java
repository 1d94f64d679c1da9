package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The printable page of an issue list: no header and no footer (the page has its own back link). Parameter: title.
 */
public class Print_LayoutComponent extends LayoutComponent {
  public Print_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "Print", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.addScriptDependency(Error_LayoutComponent.SCRIPT);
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
    builderContext.append("print");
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
