/*
 * Renders the 404 page. renderTemplate writes a heading, then a line saying whether, and as whom,
 * the user is logged in, then a paragraph of links: Back, plus Log in and Issues placed inside one
 * localized sentence. initEventHandlers binds click events on the login and issues widgets to
 * redirects, and the anchors' cn attributes use those same widget names to tie markup to handlers.
 * onEnter saves the forwarded URL through SecurityUtil, and fillLayoutParameters gives the layout
 * its title and the errorPage error404 classes.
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

public class NotFound_RootHtmlTemplateComponent extends TemplateComponent {
  public NotFound_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameterValues) {
    super(null, parentTemplateComponent, refName, templateParameterValues);
  }

  public NotFound_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public NotFound_RootHtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameterValues) {
    super(templateActionController, null, refName, templateParameterValues);
  }

  public NotFound_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameterValues) {
    super(templateActionController, parentTemplateComponent, refName, templateParameterValues);
  }

  public NotFound_RootHtmlTemplateComponent(Map<String, Object> templateParameterValues) {
    super(null, null, "NotFound", templateParameterValues);
  }

  public NotFound_RootHtmlTemplateComponent() {
    super(null, null, "NotFound");
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void initEventHandlers() {
    // A login click queues a redirect to the authentication manager's logout URL as a command
    // response on this component.
    addEventHandler(new TemplateEventHandler(getWidget("login").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(NotFound_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NotFound_RootHtmlTemplateComponent.this, ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("issues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // An issues click redirects to the URI that getHtmlTemplateUri builds from the template
        // name Issues, the string folderId and an empty query parameter array.
        Widget.addCommandResponseSafe(NotFound_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NotFound_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{})));
      }
    }));

  }

  public void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
    // The title message receives the builder context and the HTML-escaped application name, since
    // the title is inserted into markup.
    MapSequence.fromMap(layoutParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotFound.{YouTrack}_|_404_-_not_found", (Object[]) new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
    // Two space-separated classes: errorPage, which the maintenance page also uses, and error404,
    // which only this page sets.
    MapSequence.fromMap(layoutParameters).put("rootClass", "errorPage error404");

  }

  @Override
  protected void onEnter() {
    // Records the forwarded URL through SecurityUtil when this page is entered; no arguments are
    // passed.
    SecurityUtil.saveForwardedUrl();
  }

  @Override
  protected void renderTemplate(Map<String, Object> params, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.This_page_was_not_found", builderContext, new Object[]{});
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p class=\"error-text\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Picks the not-logged-in text when no current user is present. Otherwise the current user is
    // resolved as the persistent User class and its visible name is HTML-escaped and placed into
    // the {user_name} message.
    if (!(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent())) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.You_are_not_logged_in", builderContext, new Object[]{});
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.You_are_logged_in_as_{user_name}", builderContext, new Object[]{HtmlStringUtil.html(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getVisibleName(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())))});
    }
    // Closes the indent level opened after the paragraph's opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Second paragraph: the Back link, followed by the localized sentence that holds the Log in
    // and Issues links.
    builderContext.append("<p class=\"errorPage__text\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // cn holds the reference path of the back widget, in the same way as on the maintenance page.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("back"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the attribute name id and the full labeled input name of back; the result is
    // escaped before output.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("back")})));
    builderContext.append("\"");
    // This class is shared with the login anchor below, so Back and Log in are styled alike.
    builderContext.append(" class=\"errorPage__link-with-rborder\"");
    builderContext.append(" href=\"");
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
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.{Log_in}_{Issues}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // First of the two closures passed as arguments to the NotFound.{Log_in}_{Issues} message;
      // it writes the login anchor into the builder context it is given.
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn uses login, the same widget name whose click event initEventHandlers binds to the
        // logout redirect.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")})));
        builderContext.append("\"");
        builderContext.append(" class=\"errorPage__link-with-rborder\"");
        // The constant void href is written directly here, while the Back link passes the same
        // string through html first.
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.Log_in", builderContext, new Object[]{});
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // Second closure: writes the issues anchor into the given builder context, with no class
      // attribute, unlike the other two links.
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn uses issues, the widget whose click handler redirects to the Issues template.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issues"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issues")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotFound.Issues", builderContext, new Object[]{});
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }});
    // Matches the increaseIndent after this paragraph's opening tag; the two closures leave the
    // indent level unchanged.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present, the root starts from an empty map from newParamsMap;
    // otherwise the inherited parameter initialization applies.
    if (templateActionController != null) {
      Map<String, Object> __rootParams__ = newParamsMap();
      return __rootParams__;
    } else {
      return super.initTemplateParameters();
    }
  }


}
