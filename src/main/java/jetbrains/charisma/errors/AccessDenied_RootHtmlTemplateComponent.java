/*
 * Renders the access-denied error page as a server-side template component that writes HTML into a
 * TBuilderContext. fillLayoutParameters hands the surrounding layout a localized page title and a
 * root CSS class, and onEnter records the forwarded URL through SecurityUtil. renderTemplate
 * writes a heading, a localized sentence with two inline links, and a back link. initEventHandlers
 * binds click events on the "relogin" and "goToIssues" links to redirects: the first to the
 * authentication manager's logout URL, the second to the Issues template URI. The localizer,
 * current-user provider and authentication manager are fetched from ServiceLocator by bean name at
 * every use, not cached in fields.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AccessDenied_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in whether an action controller, a parent component, or neither
   * is passed to the superclass; the map-only and no-argument forms fix the template name to
   * "AccessDenied" with both left null.
   */
  public AccessDenied_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AccessDenied", templateParameters);
  }

  public AccessDenied_RootHtmlTemplateComponent() {
    super(null, null, "AccessDenied");
  }

  protected void initEventHandlers() {
    // The widget name "relogin" must match the name renderTemplate uses for that anchor's cn and
    // id, because the click event name is derived from the same widget.
    addEventHandler(new TemplateEventHandler(getWidget("relogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The redirect is queued as a command response on this component rather than written to
        // the page, so the handler itself produces no markup.
        Widget.addCommandResponseSafe(AccessDenied_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(AccessDenied_RootHtmlTemplateComponent.this, ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
      }
    }));
    // Same pattern as the relogin handler, keyed on the "goToIssues" widget rendered inside the
    // explanation sentence.
    addEventHandler(new TemplateEventHandler(getWidget("goToIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Builds the Issues template URI with "folderId" and an empty query-parameter array.
        Widget.addCommandResponseSafe(AccessDenied_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(AccessDenied_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{})));
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // The title message takes the builder context and the HTML-escaped application name as its
    // arguments.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AccessDenied.{YouTrack}_|_access_denied", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error403");
  }

  /**
   * Runs when the page is entered; what is saved and how it is later used is decided inside
   * SecurityUtil.
   */
  protected void onEnter() {
    SecurityUtil.saveForwardedUrl();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Each line of output is built by writing the current indent, the markup, then a newline.
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied.You_have_no_permissions_to_view_this_page", builderContext, new Object[]{});
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"error-text\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied.Try_to_{relogin}_go_to_{issues_page}{conditional__not_logged_in)}{conditional__logged_in_as_user_name}_or_contact_your_system_administrator", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn attribute carries the component's reference path for the widget, which ties the
        // anchor to the event handler registered for "relogin".
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("relogin"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id comes from checkId applied to the widget's full labeled input name and is
        // HTML-escaped before it goes into the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("relogin")})));
        builderContext.append("\"");
        // The href does nothing on its own; navigation happens only through the click handler and
        // its redirect response.
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied.relogin", builderContext, new Object[]{});
        builderContext.append("</a>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("goToIssues"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("goToIssues")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied.issues_page", builderContext, new Object[]{});
        builderContext.append("</a>");
      }
    }, !(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied._not_logged_in", builderContext, new Object[]{});
      }
    }, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AccessDenied._logged_in_as_{user_name}", builderContext, new Object[]{HtmlStringUtil.html(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getVisibleName(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())))});
      }
    }});
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The back link uses the same cn and id scheme as the inline links, plus its own CSS class.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back")})));
    builderContext.append("\"");
    builderContext.append(" class=\"errorPage__back\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    // The label sits on its own line one indent level deeper; the decreaseIndent below must stay
    // paired with this call or later output shifts.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Unlike the other messages, this one is returned as a string, then escaped and appended.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[]{})));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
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
