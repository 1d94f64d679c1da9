/*
 * Renders the maintenance error page. A before-render handler reads the exception the servlet
 * container stored on the request and keeps its message, or falls back to localized generic
 * advice. renderTemplate then prints a heading, that message HTML-escaped, and a Back link.
 * fillLayoutParameters hands the surrounding layout a localized title and the errorPage root
 * class. The message field is the only state the handler and renderTemplate share, so
 * renderTemplate relies on the handler having set it.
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

public class MaintenanceInProgress_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Text shown under the heading; null until the before-render handler assigns it.
   */
  private String message;

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameterValues) {
    super(null, parentTemplateComponent, refName, templateParameterValues);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameterValues) {
    super(templateActionController, null, refName, templateParameterValues);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameterValues) {
    super(templateActionController, parentTemplateComponent, refName, templateParameterValues);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent(Map<String, Object> templateParameterValues) {
    super(null, null, "MaintenanceInProgress", templateParameterValues);
  }

  public MaintenanceInProgress_RootHtmlTemplateComponent() {
    super(null, null, "MaintenanceInProgress");
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void initEventHandlers() {
    // Registered as the before-render hook; its only job is to fill message for renderTemplate to
    // read.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // the exception the servlet container stored for the error page, if any
        Throwable caught = (Throwable) BaseApplication.getRequest().getAttribute("javax.servlet.error.exception");

        // Throwable.getMessage may itself return null, in which case message stays null even
        // though an exception was found.
        if (caught != null) {
          MaintenanceInProgress_RootHtmlTemplateComponent.this.message = caught.getMessage();
        } else {
          // Without a stored exception there is no specific text to show, so the generic localized
          // advice is used, with no message arguments.
          MaintenanceInProgress_RootHtmlTemplateComponent.this.message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceInProgress.Please_contact_your_server_administrators_for_details", (Object[]) new Object[]{});
        }

      }
    };
  }

  public void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
    // The title message receives the builder context and the application name, which is
    // HTML-escaped because it ends up inside markup.
    MapSequence.fromMap(layoutParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceInProgress.{YouTrack}_|_maintenance", (Object[]) new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
    // Passed to the layout under rootClass; the same errorPage prefix is used by the element
    // classes rendered below.
    MapSequence.fromMap(layoutParameters).put("rootClass", "errorPage");

  }

  @Override
  protected void renderTemplate(Map<String, Object> params, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MaintenanceInProgress.Maintenance_is_in_progress", builderContext, new Object[]{});
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"error-text\">");
    // message is read through the builder's current component, cast to this class, and escaped
    // because exception text can contain markup characters.
    builderContext.append(HtmlStringUtil.html(((MaintenanceInProgress_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).message));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // cn carries the reference path of the back widget inside this component, linking the anchor
    // to that widget name.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the attribute name id and the full labeled input name of back; its result
    // is escaped before insertion.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back")})));
    builderContext.append("\"");
    builderContext.append(" class=\"errorPage__back\"");
    builderContext.append(" href=\"");
    // The anchor has no real target; the href is a javascript void placeholder.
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

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present, the root starts from a fresh map from newParamsMap;
    // otherwise the inherited parameter initialization is used.
    if (templateActionController != null) {
      Map<String, Object> __rootParams__ = newParamsMap();
      return __rootParams__;
    } else {
      return super.initTemplateParameters();
    }
  }


}
