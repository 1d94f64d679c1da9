package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The plain page of the error and status pages and of the login page: no header, the page in the middle.
 * Parameters: title, rootClass (the class of the page's block), bodyClass (the class of the body, from Login).
 */
public class Error_LayoutComponent extends LayoutComponent {
  // jQuery (the org.webjars:jquery package on the classpath), which the templates' scripts call, loaded before them
  public static final String JQUERY = "META-INF/resources/webjars/jquery/3.7.1/jquery.min.js";
  public static final String SCRIPT = "jetbrains/charisma/charisma.js";
  public static final String STYLE = "jetbrains/charisma/charisma.css";

  public Error_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "Error", templateParameters);
  }

  /**
   * The start of a page of the layouts, to its opened body: the scripts and styles they load, the head with the title.
   */
  public static void renderHead(TBuilderContext builderContext, Object title, String bodyClass) {
    builderContext.addScriptDependency(JQUERY);
    builderContext.addScriptDependency(SCRIPT);
    builderContext.addScriptDependency(STYLE);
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
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</head>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<body class=\"");
    builderContext.append(HtmlStringUtil.html(bodyClass));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String title = (String) getTemplateParameters().get("title");
    renderHead(builderContext, title != null ? title : ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(), (String) getTemplateParameters().get("bodyClass"));
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    builderContext.append(HtmlStringUtil.html(getTemplateParameters().get("rootClass") != null ? getTemplateParameters().get("rootClass") : "page"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    renderNestedTemplate(builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }
}
