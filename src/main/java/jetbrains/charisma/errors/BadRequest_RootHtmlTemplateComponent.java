/*
 * Renders the bad-request page shown for a malformed URL, writing HTML into a TBuilderContext.
 * fillLayoutParameters supplies the localized title and root CSS class to the layout, and
 * renderTemplate writes a heading and a paragraph holding a back link and a localized sentence
 * with a login link and an issues link. No event handlers are registered: the login and issues
 * links carry real hrefs to the logout URL and the Issues template URI, so they navigate directly.
 * Only the back link and the issues link get cn and id attributes from widget names. Services are
 * looked up from ServiceLocator by bean name at each use.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BadRequest_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors differ only in which of action controller and parent component reach the
   * superclass; the map-only and no-argument forms use the template name "BadRequest" with both
   * null.
   */
  public BadRequest_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadRequest", templateParameters);
  }

  public BadRequest_RootHtmlTemplateComponent() {
    super(null, null, "BadRequest");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // The title message is filled with the builder context and the HTML-escaped application name.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BadRequest.{YouTrack}_|_400_-_Bad_request", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error404");
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    // The heading text is fetched as a string and HTML-escaped before it is appended.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_access_malformed_URL", new Object[]{})));
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"error-text\">");
    builderContext.appendNewLine();
    // Paragraph contents are indented one level; the matching decreaseIndent comes after the
    // localized sentence, just before the closing tag.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back")})));
    builderContext.append("\"");
    // The back link and the login link share this class.
    builderContext.append(" class=\"errorPage__link-with-rborder\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    builderContext.append("\">");
    // The label goes on its own line one level deeper, balanced by the decreaseIndent before
    // "</a>".
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[]{})));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadRequest.{Login}_{Issues}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Each link starts on a fresh indented line and ends with a newline, so the sentence's own
        // text falls between them.
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"errorPage__link-with-rborder\"");
        builderContext.append(" href=\"");
        // The login link points at the authentication manager's logout URL, escaped for use inside
        // the attribute.
        builderContext.append(HtmlStringUtil.html(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadRequest.Log_in", builderContext, new Object[]{});
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn and id follow the same widget-name scheme as the back link, although this anchor
        // also has a real href.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issues"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issues")})));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // Issues template URI built with "folderId" and no query parameters, then escaped for the
        // attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{})));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadRequest.Issues", builderContext, new Object[]{});
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }});
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  /**
   * With an action controller present, the component starts from a fresh map from newParamsMap;
   * otherwise parameter setup is left to the superclass.
   */
  protected Map<String, Object> initTemplateParameters() {
    if (this.templateActionController != null) {
      Map<String, Object> rootMap = newParamsMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
