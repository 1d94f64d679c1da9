/*
 * Renders the login page and handles its in-page login event. Before anything is drawn, onEnter
 * either redirects to the authentication manager's login URL when RingConfig is enabled, or signs
 * in the guest in gateway mode, or records whether the browser is mobile. The before-render hook
 * then loads the application metadata and whether a guest user exists, and renderTemplate writes
 * either a table layout or a compact mobile layout, plus script blocks that wire up the inputs and
 * show any error message stored in the session. The login event checks the fields, authorizes the
 * credentials, and then either highlights the fields with a message or starts the session and
 * sends script that submits the form to the "AfterLogin" action. The fields mobile and
 * guestEnabled carry state from onEnter and the before-render hook into rendering, and the session
 * field "lastLoginError" carries an error from another request into one render.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.charisma.persistence.user.UserImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Login_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared logger for the class; its only use here is in getRefererUrl, which logs a Referer
   * header that cannot be parsed.
   */
  protected static Log log = LogFactory.getLog(Login_RootHtmlTemplateComponent.class);

  /**
   * Application metadata entity, read again from the "applicationMetaData" bean in the
   * before-render hook each time the page renders.
   */
  private Entity amd;
  /**
   * True when the user service returns a non-null guest entity. It is passed as the first argument
   * of the localized "Login.{_0}" message, together with the closure that writes the guest link.
   */
  private boolean guestEnabled;
  /**
   * Set only in the non-Ring branch of onEnter from the request's user agent. In the Ring branch
   * it keeps its default of false, and that branch queues a redirect anyway. It selects between
   * the desktop and mobile markup and sets the body CSS class.
   */
  private boolean mobile;

  /**
   * These constructors differ only in which of action controller and parent component they pass to
   * the superclass. When the action controller is null, initTemplateParameters falls back to the
   * superclass parameters instead of reading action parameters.
   */
  public Login_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Login_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Login_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Login_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root instance under the template name "Login", with no controller and no parent, taking its
   * parameters from the given map.
   */
  public Login_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Login", templateParameters);
  }

  /**
   * Root instance under the template name "Login", with neither parameters nor controller.
   */
  public Login_RootHtmlTemplateComponent() {
    super(null, null, "Login");
  }

  /**
   * Registers two hooks: the before-render closure that fills amd and guestEnabled, and the
   * handler for the "methodCall_login" event, whose path is scoped to this component by
   * getEventPath.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Both values are looked up again on every render, so a guest user created or removed
        // between requests changes the guest link on the next page load.
        Login_RootHtmlTemplateComponent.this.amd = (Entity) ServiceLocator.getBean("applicationMetaData");
        // The comparison goes through EntityOperations.equals and not a plain reference check, so
        // the null test follows the entity layer's own equality.
        Login_RootHtmlTemplateComponent.this.guestEnabled = !EntityOperations.equals(((UserService) ServiceLocator.getBean("userService")).getGuest(), null);
      }
    };

    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_login")) {
      public void handle() {
        // The three event parameters are read by their posted names and cast to String, String and
        // Boolean. The Boolean is unboxed into login's primitive asGuest parameter.
        Login_RootHtmlTemplateComponent.this.login((String) ControllerOperations.getEventParameter("__param__loginOrEmail", String.class), (String) ControllerOperations.getEventParameter("__param__password", String.class), (Boolean) ControllerOperations.getEventParameter("__param__asGuest", Boolean.class));
      }
    });
  }

  /**
   * Gives the surrounding layout a "bodyClass" parameter taken from the component being built. It
   * reads the mobile flag, so it depends on onEnter having run first. For example, a phone browser
   * gets "mobile" and a desktop browser gets "".
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("bodyClass", ((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBodyCss());
  }

  /**
   * Runs before rendering and may queue a redirect response instead of letting the page stand. A
   * missing "gateway" parameter counts as false.
   */
  protected void onEnter() {
    // The default is needed because both branches below cast "gateway" to Boolean and unbox it. A
    // null value there would throw a NullPointerException.
    if (getTemplateParameters().get("gateway") == null) {
      getTemplateParameters().put("gateway", false);
    }
    // With Ring enabled this page never shows its own form. The authentication manager builds the
    // login URL, switched to its gateway variant when "gateway" is true, and the component queues
    // a redirect to it.
    if (((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled()) {
      IAuthenticationManager.LoginUrlBuilder builder = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogin();
      if ((Boolean) getTemplateParameters().get("gateway")) {
        builder = builder.gateway();
      }
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, builder.url()));
    } else {
      // Without Ring, gateway mode tries an automatic guest sign-in. If the guest is not banned,
      // it is logged in with remember-me off (the false argument) and redirected to the
      // navigator's after-login URL. A banned guest falls through, and the normal form renders.
      if ((Boolean) getTemplateParameters().get("gateway")) {
        Entity guest = ((UserService) ServiceLocator.getBean("userService")).getGuest();
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(guest, "User")).isBanned(guest))) {
          ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(guest, false);
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl()));
        }
      }
      // The mobile check runs on every non-Ring request, whether or not a guest redirect was
      // queued above.
      this.mobile = UserAgentUtil.isMobileBrowser();
    }
  }

  /**
   * Writes, in this order: the optional guest-link block, the logo, the form (desktop table or
   * mobile list), a script block that wires up the inputs, and an optional script block with an
   * error popup. Every dynamic attribute value is passed through HtmlStringUtil.html before it is
   * appended.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The guest-link block appears only in the desktop layout.
    if (!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mobile)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"registerLink\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Login.{_0}", builderContext, new Object[]{this.guestEnabled, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginAsGuestLink"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginAsGuestLink")})));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Login.Log_in_as_guest", builderContext, new Object[0]);
          builderContext.append("</a>");
        }
      }});
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The logo comes from the ApplicationMetaData persistent class through the metadata bean. It
    // has a fixed height of 25, and both its title and alt text are the application name from
    // CentralManager.
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(25));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" class=\"logo\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The form posts to the dispatch URL of the "AfterLogin" action. The template parameter
    // "returnTo" is attached as a query parameter converted through typeConvertManager, so the
    // target page travels with the submit.
    builderContext.append("<form");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginForm"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginForm")})));
    builderContext.append("\"");
    builderContext.append(" action=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("AfterLogin", "", new QueryParameter[]{new QueryParameter("returnTo", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("\"");
    builderContext.append(" method=\"");
    builderContext.append(HtmlStringUtil.html("post"));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // Only the desktop layout gets the "loginRegular" class. Mobile gets an empty class attribute.
    if (!(this.mobile)) {
      builderContext.append("loginRegular");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The desktop layout is a three-row table: login label and input, password label and input,
    // then a row with an empty cell, the remember-me checkbox and the submit button.
    if (!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mobile)) {
      builderContext.appendIndent();
      builderContext.append("<table>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel")})));
      builderContext.append("\"");
      builderContext.append(" class=\"loginLabel\"");
      builderContext.append(" for=\"");
      // The label's for attribute is built from the same full labeled name, "login", that the
      // input's id is built from below, so the label points at that input.
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")}));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Login.Login_or_Email_1", builderContext, new Object[0]);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input's name is the posted parameter string for the labeled "login" input. Its value
      // is registered through registerInputValue with the "username" template parameter as the
      // initial value, so a username passed to the action appears prefilled.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")})));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      // The tab order is login 1, password 2, remember-me 4 and submit button 5. The mobile layout
      // uses the same numbers for the fields it has.
      builderContext.append(HtmlStringUtil.html(1));
      builderContext.append("\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(30));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input login-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("username")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"loginPageNoPadding\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel")})));
      builderContext.append("\"");
      builderContext.append(" class=\"loginLabel\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")}));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Login.Password_1", builderContext, new Object[0]);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"loginPageNoPadding\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")})));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(2));
      builderContext.append("\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(30));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input login-input\"");
      builderContext.append(" type=\"password\" value=\"");
      // The password value is registered with a null initial value and passed through
      // wrapPasswordValue before it is escaped, so no template parameter can prefill it.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true, new Object[0]), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td></td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"remember\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMe"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe")})));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(4));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input login-checkbox\"");
      builderContext.append(" type=\"checkbox\"");
      // Remember-me is registered with an initial InputValue of true. InputUtil.toBoolean of the
      // registered value decides whether the checked attribute is written, so the box starts
      // checked on a first render.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"), true, new Object[0]), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Static markup next to the real checkbox. The class names describe its appearance, and none
      // of its content depends on component state.
      builderContext.append("<span class=\"jt-custom-checkbox jt-custom-checkbox-checked jt-custom-checkbox-checked-rg login-input\"><span></span></span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMeLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMeLabel")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-custom-checkbox-label\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe")}));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Login.Remember_me_1", builderContext, new Object[0]);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginButton")})));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(5));
      builderContext.append("\"");
      builderContext.append(" value=\"");
      // The button caption uses localizedMsg, which returns a string, rather than
      // localizedMsgForTemplateContent. That way it can be HTML-escaped inside the value
      // attribute.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.LogIn", new Object[0])));
      builderContext.append("\"");
      builderContext.append(" class=\"sb-btn-orange sb-border3\"");
      builderContext.append(" type=\"submit\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel")})));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")}));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Login.Login_or_Email_2", builderContext, new Object[0]);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")})));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(1));
      builderContext.append("\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(30));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The prefill works as in the desktop layout: the "username" template parameter is the
      // initial value of the "login" input.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("username")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true, new Object[0]), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel")})));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")}));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Login.Password_2", builderContext, new Object[0]);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")})));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(2));
      builderContext.append("\"");
      builderContext.append(" size=\"");
      builderContext.append(HtmlStringUtil.html(30));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"password\" value=\"");
      // As on desktop, the password is registered with a null initial value and wrapped before it
      // is escaped.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true, new Object[0]), false))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginButton")})));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(5));
      builderContext.append("\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.LogIn", new Object[0])));
      builderContext.append("\"");
      builderContext.append(" class=\"submit-btn\"");
      builderContext.append(" type=\"submit\"/>");
      builderContext.appendNewLine();
    }
    // Closes the indent opened after the form's start tag, which both layouts share.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</form>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script block takes the singleton charisma.LoginFormUtil and attaches the login and
    // password widgets found by id through cr.findGlobal. It focuses the login input unless the
    // page state store holds a "mode" value, then calls fireOnInit.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var u = charisma.LoginFormUtil.getInstance();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.loginInput = cr.findGlobal(\"");
    // JsStringUtil.stringLiteral escapes the widget id so it can sit between the double quotes of
    // the generated script.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "login"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.passwordInput = cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (!(Webr.util.PageStateStore.getInstance().get(\"mode\"))) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("u.loginInput.focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.fireOnInit();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // The popup appears once per stored error. getAndClearLastLoginError reads the session value
    // and then sets it to null. For example, if the session holds "Account locked", this render
    // shows that popup and the next render shows none.
    if (((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).lastLoginErrorNotEmpty()) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
      builderContext.append(JsStringUtil.stringLiteral(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAndClearLastLoginError()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
  }

  /**
   * Checks the fields in a fixed order and stops at the first problem. An empty login highlights
   * the login field. An empty password highlights the password field only when asGuest is false.
   * Otherwise the authentication manager authorizes a LoginContext. For example, ("", "x", false)
   * gives only the login message, while ("guest", "", true) goes straight to authorize with an
   * empty password.
   */
  public void login(String loginOrEmail, String password, boolean asGuest) {
    if (loginOrEmail == null || loginOrEmail.length() == 0) {
      // The message is attached to the "login" widget through HtmlTextComponent.highlight and
      // queued with addCommandResponseSafe. No session change happens on this path.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login", new Object[0])), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login", new Object[0])).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Login_RootTemplateController.Enter_your_login_or_email_2", new Object[0])));
    } else if (!asGuest && (password == null || password.length() == 0)) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("password", new Object[0])), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("password", new Object[0])).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Login_RootTemplateController.Enter_your_password", new Object[0])));
    } else {
      // A null entity from authorize means the credentials were rejected. Any non-null entity is
      // the user to sign in.
      Entity user = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(loginOrEmail, password));
      if (EntityOperations.equals(user, null)) {
        // The same incorrect-credentials text is highlighted on both the login and password
        // fields, so the response does not say which of the two was wrong.
        String text = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Login._t_nThe_username_email_or_password_you_entered_is_incorrect", new Object[0]);
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login", new Object[0])), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login", new Object[0])).getWidgetId(), text));
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("password", new Object[0])), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("password", new Object[0])).getWidgetId(), text));
      } else {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, (Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("rememberMe", new Object[0])).getWidgetId(), Boolean.class));
        // Queues script for the client to evaluate. The script finds the "loginForm" widget, sets
        // loginComplete to true and submits the form, so the browser then posts to "AfterLogin"
        // with its returnTo parameter. Passing this to ContentBuilder.toString makes
        // getCurrentTemplateComponent resolve "loginForm" against this component.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var loginForm = cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "loginForm"))));
            builderContext.append("\", []);");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("loginForm.loginComplete = true;");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("loginForm.submit();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
    }
  }

  /**
   * Returns the request's Referer header parsed as a URL. It returns null when the header is
   * absent or empty. A MalformedURLException is logged at error level when that level is enabled,
   * and the method also returns null in that case instead of throwing.
   */
  private URL getRefererUrl() {
    final HttpServletRequest servletRequest = BaseApplication.getRequest();
    final String refererUrl = servletRequest.getHeader("Referer");

    URL ref = null;
    if (refererUrl != null && refererUrl.length() > 0) {
      try {
        ref = new URL(refererUrl);
      } catch (MalformedURLException e) {
        if (log.isErrorEnabled()) {
          log.error("Can't parse referer url", e);
        }
      }
    }
    return ref;
  }

  /**
   * True only when the session field "lastLoginError" holds a non-null, non-empty string.
   */
  private boolean lastLoginErrorNotEmpty() {
    return isNotEmpty_4tbzk_a0a0g((String) BaseApplication.getSessionField("lastLoginError", true));
  }

  /**
   * Reads the stored error before clearing it. Clearing first would always return null.
   */
  private String getAndClearLastLoginError() {
    String result = (String) BaseApplication.getSessionField("lastLoginError", true);
    BaseApplication.setSessionField("lastLoginError", null, true);
    return result;
  }

  /**
   * The CSS class string for the page body: "mobile" for mobile browsers, otherwise empty.
   */
  private String getBodyCss() {
    return mobile ? "mobile" : "";
  }

  /**
   * When an action controller is present, builds the parameters from the action's string
   * parameters. "username" and "returnTo" are converted to String, and "gateway" is converted to
   * boolean. onEnter later replaces a null "gateway" with false. Without a controller, the
   * superclass supplies the parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(rootMap).put("username", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("username"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("gateway", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("gateway"), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("returnTo", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("returnTo"), String.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Null and "" both give false. Any string of length 1 or more, such as "x", gives true.
   */
  public static boolean isNotEmpty_4tbzk_a0a0g(String value) {
    return value != null && value.length() > 0;
  }
}
