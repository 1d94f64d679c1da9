/*
 * Renders the page shown when a user must authorize before reaching a page: a heading, a paragraph
 * with a relogin link and text that depends on whether a current user is known, and a back link.
 * Layout parameters set the page title and the errorPage root class, and entering the page records
 * the forwarded URL through SecurityUtil. Clicking the relogin anchor fires the click event
 * registered in initEventHandlers, which redirects to the logout URL from the authentication
 * manager. The link is tied to that handler through the cn ref path and the id written in
 * renderTemplate.
 */
package jetbrains.charisma.errors;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Unauthorized_RootHtmlTemplateComponent extends TemplateComponent {
  public Unauthorized_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Unauthorized_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Unauthorized_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Unauthorized_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors, such as the one used by the factory's create(), always use the
   * template name "Unauthorized".
   */
  public Unauthorized_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Unauthorized", templateParameters);
  }

  public Unauthorized_RootHtmlTemplateComponent() {
    super(null, null, "Unauthorized");
  }

  /**
   * The click handler is found through the widget named "relogin", the same name renderTemplate
   * uses for the anchor's ref path and id.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("relogin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Unauthorized_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Unauthorized_RootHtmlTemplateComponent.this, ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogout().url()));
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // The title message receives the builder context followed by the HTML-escaped application
    // name; rootClass gives the page its errorPage styling.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Unauthorized.{YouTrack}_|_Unauthorized", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));

    MapSequence.fromMap(templateParameters).put("rootClass", "errorPage");
  }

  protected void onEnter() {
    SecurityUtil.saveForwardedUrl();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    {
      builderContext.appendIndent();
      builderContext.append("<h1" + " class=\"errorPage-title\"" + ">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.You_should_authorize_before_accessing_this_page", new Object[0])));
      builderContext.append("</h1>");
      builderContext.appendNewLine();
    }

    {
      builderContext.appendIndent();
      builderContext.append("<p" + " class=\"error-text\"" + ">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Unauthorized.Try_to_{relogin}{conditional__not_logged_in}{conditional__logged_in_as_user_name}_or_contact_your_system_administrator", builderContext, new Object[]{(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          // The cn ref path and the checked id tie this anchor to the relogin click handler, while
          // the javascript:void(0) href keeps the browser from navigating.
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("relogin"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("relogin")})));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Unauthorized.relogin", builderContext, new Object[0]);
          builderContext.append("</a>");
        }
      }), !(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent()), (new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("&nbsp;");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Unauthorized._not_logged_in", builderContext, new Object[0]);
          builderContext.append("");
        }
      }), !(EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), null)), (new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("&nbsp;");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Unauthorized._logged_in_as_{user_name}", builderContext, new Object[]{HtmlStringUtil.html(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getVisibleName(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())))});
          builderContext.append("");
        }
      })});
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }

    {
      builderContext.appendIndent();
      // The back anchor is marked with its ref path and id in the same way as the relogin link,
      // and its localized label is indented one level inside it.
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
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[0])));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    // a component created by an action starts with an empty parameter map
    if (action != null) {
      Map<String, Object> rootMap = newParamsMap();
      return rootMap;
    }
    // Components created without an action controller keep the parameters the base class
    // initializes.
    return super.initTemplateParameters();
  }
}
