/*
 * Renders the error page shown when storage runs out of disk space. A before-render handler reads
 * the servlet error exception from the current request and keeps its localized message in a field,
 * which renderTemplate then shows after the application name. Below that, the page adds a
 * localized hint and a back link. fillLayoutParameters supplies the localized title and the
 * errorPage root class, and initTemplateParameters takes no request parameters.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.exodus.OutOfDiskSpaceException;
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

public class DiskSpaceExhausted_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Written by the before-render handler and read by renderTemplate, so it holds a value only
   * after that handler has run; it stays null when the request carries no error exception.
   */
  private String message;

  public DiskSpaceExhausted_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DiskSpaceExhausted_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DiskSpaceExhausted_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DiskSpaceExhausted_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  @SuppressWarnings("unchecked")
  public DiskSpaceExhausted_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DiskSpaceExhausted", templateParameters);
  }

  public DiskSpaceExhausted_RootHtmlTemplateComponent() {
    super(null, null, "DiskSpaceExhausted");
  }

  /**
   * The handler is stored in beforeRenderHandler, so the message is taken per render from the
   * request being served.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() { public void invoke(TBuilderContext builderContext) {
      // javax.servlet.error.exception is the standard attribute a servlet container sets when it
      // forwards a failed request to an error page.
      Throwable exception = (Throwable)BaseApplication.getRequest().getAttribute("javax.servlet.error.exception");
      // Only an OutOfDiskSpaceException may arrive here; the cast throws ClassCastException for
      // any other exception type.
      message = (exception == null ? null : ((OutOfDiskSpaceException)exception).getLocalizedMessage());
    }};
  }

  /**
   * Both title arguments match the outdated-browser page's title: the builder context and the
   * HTML-escaped application name.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer)(ServiceLocator.<Localizer>getBean("localizer"))).localizedMsg("DiskSpaceExhausted.{YouTrack}_|_disk_space_exhausted", new Object[]{
      builderContext, 
      HtmlStringUtil.html(((CentralManager)(ServiceLocator.<CentralManager>getBean("centralManager"))).getApplicationName())
    }));
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"error-text\">");
    ((Localizer)(ServiceLocator.<Localizer>getBean("localizer"))).localizedMsgForTemplateContent("DiskSpaceExhausted.{YouTrack}_{error_message}", builderContext, new Object[]{
      HtmlStringUtil.html(((CentralManager)(ServiceLocator.<CentralManager>getBean("centralManager"))).getApplicationName()), 
      HtmlStringUtil.html(message)
    });
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div>");
    ((Localizer)(ServiceLocator.<Localizer>getBean("localizer"))).localizedMsgForTemplateContent("DiskSpaceExhausted.Just_free_some_disk_space_and_continue_your_work", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The cn attribute carries the reference path of the component named back, tying this link to
    // that component.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id comes from the full labeled input name of back, checked by the builder and
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back")})));
    builderContext.append("\"");
    builderContext.append(" class=\"errorPage__back\"");
    builderContext.append(" href=\"");
    // A no-op JavaScript URL, so clicking the link does not navigate by itself.
    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The localized Back label is HTML-escaped before output.
    builderContext.append(HtmlStringUtil.html(((Localizer)(ServiceLocator.<Localizer>getBean("localizer"))).localizedMsg("General.Back", new Object[0])));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = ((TemplateActionController)(this.templateActionController));
    if (action != null) {
      // An action-driven render starts from an empty parameter map, since this page reads nothing
      // from the request parameters.
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  
}
