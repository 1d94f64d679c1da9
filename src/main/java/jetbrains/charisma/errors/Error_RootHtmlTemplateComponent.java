/*
 * Renders the HTML body of an error page from the status code and message that a servlet container
 * sets as request attributes. The before-render handler is the only code that fills the two
 * fields, so renderTemplate shows real values only after that handler has run for the current
 * request. renderTemplate writes a heading with the localized code and, only when a message is
 * present, an escaped paragraph and a "back" link. fillLayoutParameters gives the surrounding
 * layout a title built from the application name, and the root CSS class. The constructors differ
 * only in which of controller and parent they pass on, and the two without a name use "Error".
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Error_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Set per request by the before-render handler; null until then, or when the request has no such
   * attribute.
   */
  private String errorMessage;
  /**
   * Boxed, so a request without a status code leaves it null rather than failing on unboxing.
   */
  private Integer errorCode;

  public Error_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }


  public Error_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }


  public Error_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }


  public Error_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  public Error_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Error", templateParameters);
  }


  public Error_RootHtmlTemplateComponent() {
    super(null, null, "Error");
  }


  /**
   * Replaces the before-render handler so that the error attributes are read fresh for each
   * render, not at construction.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // A missing attribute gives null; an attribute of another type would fail this cast with
        // ClassCastException.
        errorMessage = (String) BaseApplication.getRequest().getAttribute("javax.servlet.error.message");
        errorCode = (Integer) BaseApplication.getRequest().getAttribute("javax.servlet.error.status_code");
      }
    };
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title message receives the builder context and the application name, HTML-escaped before
    // it is formatted in.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Error.{YouTrack}_|_internal_error", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }


  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The heading is always written, even when errorCode is null, and the code is escaped before
    // it is passed to the localized message.
    builderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Error.Error_{0}", builderContext, new Object[]{HtmlStringUtil.html(errorCode)});
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    // With no message, the page ends after the heading and has no paragraph and no back link.
    if (errorMessage != null) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"error-text\">");
      // The message is escaped because it comes from the request, not from the template.
      builderContext.append(HtmlStringUtil.html(errorMessage));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn attribute carries this component's reference path for the "back" element.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id is derived from the labeled input name for "back" and escaped after checkId returns
      // it.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back")})));
      builderContext.append("\"");
      builderContext.append(" class=\"errorPage__back\"");
      builderContext.append(" href=\"");
      // The href does not navigate by itself.
      builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[]{})));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }

  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }


}
