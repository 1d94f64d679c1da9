/*
 * Renders the page header as a div whose inline script builds a JavaScript config object and
 * passes it to a client-side controller. The config has a left menu (logo, issues link, a
 * create-issue button with or without a link dropdown) and a right menu (a what's-new item and the
 * user menu). The div also holds two child components: the user watch folders (child "uwf") and
 * the shortcuts dialog (child "hlp"). The code needs onEnter, then the before-render handler, then
 * renderTemplate: onEnter sets loggedUser and the parameter defaults, and the handler fills
 * issueFolder, showLinkIssueDropdown and unseenFeatures from them for rendering to read. The
 * emitted script calls back into the server through the event paths that initEventHandlers
 * registers. doBuildComponentTree builds the same child components without writing any markup.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.plugins.DisplayUserProfile;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.help.ShortcutsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.charisma.smartui.update.FeatureList;
import jetbrains.charisma.smartui.userWatchFolder.UserWatchFolders_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.welcomeScreen.Dashboard_RootHtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class HeaderNew_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Taken from the "folder" template parameter by the before-render handler; it feeds the folderId
   * of the issues link and is passed on to the "uwf" child.
   */
  private Entity issueFolder;
  /**
   * Reset to false by onEnter and set through append$NewIssueCreated or set$NewIssueCreated. When
   * true, canLink allows the link dropdown even if the pager holds no issues.
   */
  private boolean newIssueCreated;
  /**
   * Computed in the before-render handler. It decides whether the create item is a plain button or
   * a button with a link dropdown toggle.
   */
  private boolean showLinkIssueDropdown;
  /**
   * Captured by onEnter from the current-user provider. The title, profile and permission checks
   * that run during rendering read it, and so does the feature lookup in the before-render
   * handler.
   */
  private Entity loggedUser;
  /**
   * The features this user has not yet seen. A non-empty result makes the script add the
   * what's-new item, with one description string per feature.
   */
  private Iterable<Feature> unseenFeatures;

  /**
   * The constructors only forward to TemplateComponent. The forms without a controller pass null
   * for it, and the forms without a parent pass null for the parent.
   */
  public HeaderNew_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public HeaderNew_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public HeaderNew_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HeaderNew_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone forms with no controller and no parent, using the fixed template name "HeaderNew".
   */
  public HeaderNew_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HeaderNew", templateParameters);
  }

  public HeaderNew_HtmlTemplateComponent() {
    super(null, null, "HeaderNew");
  }

  /**
   * Registers the before-render step, plus one handler per callable method keyed by
   * getEventPath("methodCall_<name>"). renderTemplate emits the same event paths into the script,
   * so renaming a key here requires the matching change where the path is written out.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __param__builderContext) {
        // The cast yields null when no "folder" parameter was given; issueFolder is then null for
        // both the issues link and the "uwf" child.
        issueFolder = (Entity) getTemplateParameters().get("folder");
        // warn administrators of a self-hosted instance when less than 1 MB of disk space is left
        if (DnqUtils.<UserImpl>getPersistentClassInstance(ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), "User").hasPermission(Permission.ADMIN_READ_APP, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get()) && !(ConfigurationUtil.isYoutrackHosted()) && ServiceLocator.<PersistentEntityStore>getBean("persistentEntityStore").getUsableSpace() < 1048576L) {
          // The handler runs this check each time, so the warning is queued again on every pass
          // for as long as all three conditions hold.
          Widget.addCommandResponseSafe(HeaderNew_HtmlTemplateComponent.this, BaseHtmlTemplate.showInlineSystemMessage(HeaderNew_HtmlTemplateComponent.this, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.There_is_not_enough_space_on_the_disk_containing_the_database2")));
        }
        // The dropdown is off whenever the page's non-layout root is the dashboard. Otherwise
        // canLink decides it, using permissions and pager state as they are at this point.
        showLinkIssueDropdown = !((__param__builderContext.getNonLayoutRootTemplateComponent() instanceof Dashboard_RootHtmlTemplateComponent)) && canLink();
        // Reads loggedUser, so onEnter must already have run; otherwise the lookup gets whatever
        // loggedUser last held.
        unseenFeatures = ServiceLocator.<FeatureList>getBean("featureList").getUnseenFeatures(loggedUser);
      }
    };
    // The script sends window.location as "__param__location". The handler converts it to a String
    // and hands it to goToLoginScreen.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_goToLoginScreen")) {
      public void handle() {
        goToLoginScreen(ControllerOperations.<String>getEventParameter("__param__location", String.class));
      }
    });
    // Reached from the exception-state toggler that renderTemplate writes into the JavaScript
    // content block.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleExceptionExpand")) {
      public void handle() {
        toggleExceptionExpand();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_canLink")) {
      public void handle() {
        canLink();
      }
    });
    // Reached from the client's refreshUserWatchFolderCombo config method.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshWatchFolderCombo")) {
      public void handle() {
        refreshWatchFolderCombo();
      }
    });
    // Reached from the client's showShorcuts config method. The JavaScript key and this Java
    // method name differ, so each side has to be kept in step separately.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showShortcutsDialog")) {
      public void handle() {
        showShortcutsDialog();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getIssueToggleTooltip")) {
      public void handle() {
        getIssueToggleTooltip();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getCreateIssueToggleTooltip")) {
      public void handle() {
        getCreateIssueToggleTooltip();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getLoginTitle")) {
      public void handle() {
        getLoginTitle();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getLoginLogoutTitle")) {
      public void handle() {
        getLoginLogoutTitle();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getSignUpTitle")) {
      public void handle() {
        getSignUpTitle();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getRegisterFormUrl")) {
      public void handle() {
        getRegisterFormUrl();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getProfileUrl")) {
      public void handle() {
        getProfileUrl();
      }
    });
  }

  /**
   * Fluent setter that returns this. onEnter resets the flag to false, so a value set here only
   * counts for canLink if it is set after onEnter.
   */
  public HeaderNew_HtmlTemplateComponent append$NewIssueCreated(boolean value) {
    this.newIssueCreated = value;
    return this;
  }

  /**
   * Fills in defaults because renderTemplate unboxes "adminView" and "hideNewIssue" through
   * Boolean casts. Left as null, those unboxings would throw a NullPointerException.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("adminView") == null) {
      getTemplateParameters().put("adminView", false);
    }
    if (((Boolean) getTemplateParameters().get("hideNewIssue")) == null) {
      getTemplateParameters().put("hideNewIssue", false);
    }
    // Each entry starts with no new issue created, so a flag left over from an earlier use of the
    // component does not carry into canLink.
    newIssueCreated = false;
    // Taken once here. The render-time label, profile and permission checks use this value rather
    // than asking the provider again.
    loggedUser = ServiceLocator.<CurrentUserProvider>getBean("currentUser").get();
  }

  @Override
  protected void renderTemplate(Map<String, Object> templateData, final TBuilderContext __p__builderContext) {
    // Uses the "id" template parameter when present; otherwise it uses the full labeled input name
    // for "header". The same id is written on the div below.
    String refreshId = ParameterUtil.getParameterString("id", __p__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"));
    // Setting the refresh id before tryRenderHidden makes a later partial refresh target the same
    // element id. When tryRenderHidden reports it handled the output, nothing else is written.
    setRefreshElementId(refreshId);
    if (tryRenderHidden(templateData, __p__builderContext, refreshId)) {
      return;
    }
    __p__builderContext.appendIndent();
    __p__builderContext.append("<div");
    __p__builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path for "header", next to the escaped
    // id and the fixed "header" class.
    __p__builderContext.append(__p__builderContext.getCurrentTemplateComponent().getRefPath("header"));
    __p__builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__p__builderContext);
    __p__builderContext.append(" id=\"");
    __p__builderContext.append(HtmlStringUtil.html(__p__builderContext.checkId("id", __p__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"))));
    __p__builderContext.append("\"");
    __p__builderContext.append(" class=\"header\"");
    __p__builderContext.append(">");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("<script type=\"text/javascript\">");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.appendIndent();
    // The script body sits in an immediately invoked function, so config, menuLeft, menuRight and
    // userOptions stay local to it.
    __p__builderContext.append("(function () {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("var config = {};");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("var menuLeft = [];");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("var menuRight = [];");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("config['menu'] = {};");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("var canReadOwnProfile = ");
    // Evaluated on the server and emitted as a JavaScript literal. For a guest canReadOwnProfile
    // returns false, so the line reads "var canReadOwnProfile = false;".
    __p__builderContext.append(Boolean.toString(((HeaderNew_HtmlTemplateComponent) __p__builderContext.getCurrentTemplateComponent()).canReadOwnProfile()));
    __p__builderContext.append(";");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("config.serviceId = \"");
    // Every dynamic value in the script goes through JsStringUtil.stringLiteral and sits inside
    // double quotes already written around it, so quotes in the data cannot end the string.
    __p__builderContext.append(JsStringUtil.stringLiteral(ServiceLocator.<RingConfig>getBean("ringConfig").getYouTrackServiceId()));
    __p__builderContext.append("\";");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("menuLeft['logo'] = {\"image\": \"");
    // The logo entry takes its image from the application metadata, links to the Dashboard
    // template URI and uses the application name plus the localized "Dashboard" word as its title.
    __p__builderContext.append(JsStringUtil.stringLiteral(DnqUtils.<ApplicationMetaDataImpl>getPersistentClassInstance(ServiceLocator.<Entity>getBean("applicationMetaData"), "ApplicationMetaData").getLogoUrl(ServiceLocator.<Entity>getBean("applicationMetaData"))));
    __p__builderContext.append("\", \"url\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName")));
    __p__builderContext.append("\", \"title\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(ServiceLocator.<CentralManager>getBean("centralManager").getApplicationName() + " " + ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.Dashboard")));
    __p__builderContext.append("\"};");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("menuLeft['issues'] = {\"label\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.Issues")));
    __p__builderContext.append("\", \"url\": \"");
    // The issues link gets a folderId parameter from issueFolder and a q parameter from the
    // "query" template parameter, each converted by the type convert manager.
    __p__builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("folderId", SpecialFolders.getFqFolderId(issueFolder), ServiceLocator.<TypeConvertManager>getBean("typeConvertManager")), new QueryParameter("q", (String) __p__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"), ServiceLocator.<TypeConvertManager>getBean("typeConvertManager")))));
    __p__builderContext.append("\"};");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("if (");
    // The server value is written as a literal condition. Outside the admin view this emits "if
    // (true) {", so the branch is fixed when the page is built, not in the browser.
    __p__builderContext.append(Boolean.toString(!(((Boolean) __p__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("adminView")))));
    __p__builderContext.append(") {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("if (");
    // A nested literal condition: with no unseen features it emits "if (false) {" and the
    // what's-new item is never set.
    __p__builderContext.append(Boolean.toString(Sequence.fromIterable(((HeaderNew_HtmlTemplateComponent) __p__builderContext.getCurrentTemplateComponent()).unseenFeatures).isNotEmpty()));
    __p__builderContext.append(") {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("menuRight['whatsNew'] = {\"label\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.Whats_New")));
    // The item's class string is joined in JavaScript from three class names. Its features array
    // is opened here and closed after the loop.
    __p__builderContext.append("\", \"url\": \"#\", \"className\": \"yt-header__whats-new\" + \" \" + \"yt-header__whats-new_nav\" + \" \" + \"action\", \"features\": [");
    // the unseen features, which the item shows
    for (Feature feature : Sequence.fromIterable(((HeaderNew_HtmlTemplateComponent) __p__builderContext.getCurrentTemplateComponent()).unseenFeatures)) {
      // Each description is quoted and followed by ", ". For features "A" and "B" this gives ["A",
      // "B", ], which JavaScript reads as a two-element array.
      __p__builderContext.append("\"" + JsStringUtil.stringLiteral(feature.getDescription()) + "\", ");
    }
    __p__builderContext.append("]};");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    // The user menu is built by its own immediately invoked function and returned as an object
    // with a label, class names, a caret type and an items list.
    __p__builderContext.append("var userOptions = (function () {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("var user = {\"items\": []};");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("user['label'] = \"");
    // getLoginTitle gives the localized guest label or the visible name cut to 50 characters.
    __p__builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) __p__builderContext.getCurrentTemplateComponent()).getLoginTitle()));
    __p__builderContext.append("\";");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("user['className'] = \"yt-header__user-toggle\";");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("user['typeAfter'] = \"caret-down\";");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    // The profile item depends on the canReadOwnProfile variable emitted earlier in the script, so
    // that line must stay above this one.
    __p__builderContext.append("if (canReadOwnProfile) {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("user['items'].push({\"label\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.Profile")));
    __p__builderContext.append("\", \"url\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) __p__builderContext.getCurrentTemplateComponent()).getProfileUrl()));
    __p__builderContext.append("\"});");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    // The login or logout item is always pushed last. Its label comes from getLoginLogoutTitle and
    // its url is only "#".
    __p__builderContext.append("user['items'].push({\"label\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) __p__builderContext.getCurrentTemplateComponent()).getLoginLogoutTitle()));
    __p__builderContext.append("\", \"url\": \"#\", \"className\": \"yt-header__login-link\"});");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("return user;");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}());");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("if (");
    // In the admin view the emitted branch is empty, so neither config.methods nor a create item
    // is defined.
    __p__builderContext.append(Boolean.toString(((Boolean) __p__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("adminView"))));
    __p__builderContext.append(") {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("} else {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    // Each config method posts to the event path of one registered handler:
    // refreshUserWatchFolderCombo, goToLoginScreen, and showShorcuts, which reaches
    // showShortcutsDialog.
    __p__builderContext.append("config['methods'] = {refreshUserWatchFolderCombo: function () {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("Webr.Event.callMethod(\"");
    __p__builderContext.append(JsStringUtil.stringLiteral(__p__builderContext.getCurrentTemplateComponent().getEventPath("methodCall_refreshWatchFolderCombo")));
    __p__builderContext.append("\", {});");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}, goToLoginScreen: function () {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("Webr.Event.callMethod(\"");
    __p__builderContext.append(JsStringUtil.stringLiteral(__p__builderContext.getCurrentTemplateComponent().getEventPath("methodCall_goToLoginScreen")));
    // The current window.location is sent as the handler's location parameter, and
    // preventDoubleSubmit is passed as an option to the call.
    __p__builderContext.append("\", {__param__location: window.location}, {preventDoubleSubmit: true});");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}, showShorcuts: function () {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("Webr.Event.callMethod(\"");
    __p__builderContext.append(JsStringUtil.stringLiteral(__p__builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showShortcutsDialog")));
    __p__builderContext.append("\", {});");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}};");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("if (!");
    // Both parts are server values written as literals. With hideNewIssue false and CREATE_ISSUE
    // granted to loggedUser the line reads "if (!false && true) {".
    __p__builderContext.append(Boolean.toString(((Boolean) __p__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideNewIssue"))));
    __p__builderContext.append(" && ");
    __p__builderContext.append(Boolean.toString(DnqUtils.<UserImpl>getPersistentClassInstance(((HeaderNew_HtmlTemplateComponent) __p__builderContext.getCurrentTemplateComponent()).loggedUser, "User").hasPermission(Permission.CREATE_ISSUE, ((HeaderNew_HtmlTemplateComponent) __p__builderContext.getCurrentTemplateComponent()).loggedUser)));
    __p__builderContext.append(") {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("menuLeft['create'] = (function () {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("if (");
    // Emits the negated flag: when showLinkIssueDropdown is false the plain create button is
    // returned, otherwise the variant with a toggle.
    __p__builderContext.append(Boolean.toString(!(showLinkIssueDropdown)));
    __p__builderContext.append(") {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    // The plain create item uses the same localized message for label and title, opens
    // "#newissue=yes" and carries only the yt-header__create-btn class.
    __p__builderContext.append("return {\"label\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("youtrack.permission.create_issue")));
    __p__builderContext.append("\", \"url\": \"#newissue=yes\", \"className\": \"yt-header__create-btn\", \"title\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("youtrack.permission.create_issue")));
    __p__builderContext.append("\"};");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("} else {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("return {\"toggle\": {\"items\": {\"html\": \"");
    // Output written from here until restoreBuffer is collected separately. It comes back escaped
    // as a string literal, so the dropdown HTML below, child components included, can sit inside
    // the quoted "html" value.
    __p__builderContext.saveBuffer();
    __p__builderContext.append("<div class=\"ring-dropdown__item yt-dropdown__title\">");
    // The localized heading is written straight into the buffered output, not returned as a
    // string.
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("NewIssueMenuItem.will_be_linked_to_selected_as", __p__builderContext);
    __p__builderContext.append("</div>");
    // This Java loop runs on every render, whatever the emitted JavaScript conditions turn out to
    // be. For three prototypes with one directed, it builds four DropdownLink children: each
    // outward entry plus one inward entry for the directed one.
    for (Entity issueLinkPrototype : ServiceLocator.<IssueLinkTypeAux>getBean("issueLinkTypeAux").getLinkPrototypesExceptDuplicate()) {
      __p__builderContext.appendIndent();
      Map<String, Object> dropdownLinkParameters = TemplateComponent.newParamsMap();
      dropdownLinkParameters.put("linkPrototype", issueLinkPrototype);
      dropdownLinkParameters.put("inward", false);
      TemplateComponent dropdownLinkTemplate;
      TemplateComponent __curCmp__ = __p__builderContext.getCurrentTemplateComponent();
      if (__curCmp__ != null) {
        String childTemplateName = "DropdownLink";
        // Reuses the child that the builder context already knows under "DropdownLink" and gives
        // it the new parameters; a new component is created only when none is found.
        dropdownLinkTemplate = __p__builderContext.getOldChildTemplateComponent(childTemplateName);
        if (dropdownLinkTemplate == null) {
          dropdownLinkTemplate = new DropdownLink_HtmlTemplateComponent(__curCmp__, childTemplateName, dropdownLinkParameters);
        } else {
          dropdownLinkTemplate.setTemplateParameters(dropdownLinkParameters);
        }
      } else {
        // With no current component the child is created detached, with no controller, parent or
        // name.
        dropdownLinkTemplate = new DropdownLink_HtmlTemplateComponent(null, null, null, dropdownLinkParameters);
      }
      dropdownLinkTemplate.setRefName("DropdownLink");
      TemplateComponent __curCmp__1 = __p__builderContext.getCurrentTemplateComponent();
      if (__curCmp__1 != null) {
        // Registers the child under its template name so this component's child lookup can find
        // it.
        __curCmp__1.addChildTemplateComponent(dropdownLinkTemplate.getTemplateName(), dropdownLinkTemplate);
      }
      // Renders the child into the buffered output opened by saveBuffer.
      TemplateComponent.buildTemplateComponent(dropdownLinkTemplate, __p__builderContext);
      // Directed prototypes get a second, inward entry built the same way with "inward" set to
      // true.
      if (PrimitiveAssociationSemantics.<Boolean>get(issueLinkPrototype, "directed", Boolean.class, null)) {
        Map<String, Object> dropdownLinkParameters2 = TemplateComponent.newParamsMap();
        dropdownLinkParameters2.put("linkPrototype", issueLinkPrototype);
        dropdownLinkParameters2.put("inward", true);
        TemplateComponent dropdownLinkTemplate2;
        TemplateComponent __curCmp__2 = __p__builderContext.getCurrentTemplateComponent();
        if (__curCmp__2 != null) {
          String childTemplateName = "DropdownLink";
          dropdownLinkTemplate2 = __p__builderContext.getOldChildTemplateComponent(childTemplateName);
          if (dropdownLinkTemplate2 == null) {
            dropdownLinkTemplate2 = new DropdownLink_HtmlTemplateComponent(__curCmp__2, childTemplateName, dropdownLinkParameters2);
          } else {
            dropdownLinkTemplate2.setTemplateParameters(dropdownLinkParameters2);
          }
        } else {
          dropdownLinkTemplate2 = new DropdownLink_HtmlTemplateComponent(null, null, null, dropdownLinkParameters2);
        }
        dropdownLinkTemplate2.setRefName("DropdownLink");
        TemplateComponent __curCmp__3 = __p__builderContext.getCurrentTemplateComponent();
        if (__curCmp__3 != null) {
          __curCmp__3.addChildTemplateComponent(dropdownLinkTemplate2.getTemplateName(), dropdownLinkTemplate2);
        }
        TemplateComponent.buildTemplateComponent(dropdownLinkTemplate2, __p__builderContext);
      }
      __p__builderContext.appendNewLine();
    }
    // Closes the buffer opened at saveBuffer. Everything collected since then is inserted here
    // escaped as a string literal.
    __p__builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    __p__builderContext.append("\"}, \"title\": \"");
    // The toggle's title comes from getCreateIssueToggleTooltip and its class is
    // yt-new-issue-button.
    __p__builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) __p__builderContext.getCurrentTemplateComponent()).getCreateIssueToggleTooltip()));
    __p__builderContext.append("\", \"className\": \"yt-new-issue-button\"}, \"label\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("youtrack.permission.create_issue")));
    // The main button keeps the plain button's url and class and adds
    // yt-header__create-btn_has-toggler, so it looks different when a toggle is attached.
    __p__builderContext.append("\", \"url\": \"#newissue=yes\", \"className\": \"yt-header__create-btn\" + \" \" + \"yt-header__create-btn_has-toggler\", \"title\": \"");
    __p__builderContext.append(JsStringUtil.stringLiteral(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("youtrack.permission.create_issue")));
    __p__builderContext.append("\"};");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}());");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    // The menus are attached only after every conditional branch above has had a chance to fill
    // them.
    __p__builderContext.append("config['menu']['left'] = menuLeft;");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.append("menuRight['user'] = userOptions;");
    __p__builderContext.append("config['menu']['right'] = menuRight;");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    // The controller is constructed last, once config holds the menus, serviceId and, outside the
    // admin view, the methods.
    __p__builderContext.append("new charisma.smartui.RingController(config);");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("}());");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("</script>");
    __p__builderContext.appendNewLine();
    Map<String, Object> userWatchFoldersParameters = TemplateComponent.newParamsMap();
    // The watch folder child receives the same folder the issues link uses.
    userWatchFoldersParameters.put("folder", issueFolder);
    TemplateComponent userWatchFoldersTemplate;
    TemplateComponent __curCmp__4 = __p__builderContext.getCurrentTemplateComponent();
    if (__curCmp__4 != null) {
      String childTemplateName2 = "uwf";
      // Looked up and registered under "uwf", the key refreshWatchFolderCombo uses to find this
      // child again.
      userWatchFoldersTemplate = __p__builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (userWatchFoldersTemplate == null) {
        userWatchFoldersTemplate = new UserWatchFolders_HtmlTemplateComponent(__curCmp__4, childTemplateName2, userWatchFoldersParameters);
      } else {
        userWatchFoldersTemplate.setTemplateParameters(userWatchFoldersParameters);
      }
    } else {
      userWatchFoldersTemplate = new UserWatchFolders_HtmlTemplateComponent(null, null, null, userWatchFoldersParameters);
    }
    userWatchFoldersTemplate.setRefName("uwf");
    TemplateComponent __curCmp__5 = __p__builderContext.getCurrentTemplateComponent();
    if (__curCmp__5 != null) {
      __curCmp__5.addChildTemplateComponent(userWatchFoldersTemplate.getTemplateName(), userWatchFoldersTemplate);
    }
    TemplateComponent.buildTemplateComponent(userWatchFoldersTemplate, __p__builderContext);
    // The shortcuts dialog takes no parameters. It is registered under "hlp", the key
    // showShortcutsDialog reads.
    final Map<String, Object> shortcutsDialogParameters = TemplateComponent.newParamsMap();
    TemplateComponent shortcutsDialogTemplate;
    TemplateComponent __curCmp__6 = __p__builderContext.getCurrentTemplateComponent();
    if (__curCmp__6 != null) {
      String childTemplateName3 = "hlp";
      shortcutsDialogTemplate = __p__builderContext.getOldChildTemplateComponent(childTemplateName3);
      if (shortcutsDialogTemplate == null) {
        shortcutsDialogTemplate = new ShortcutsDialog_HtmlTemplateComponent(__curCmp__6, childTemplateName3, shortcutsDialogParameters);
      } else {
        shortcutsDialogTemplate.setTemplateParameters(shortcutsDialogParameters);
      }
    } else {
      shortcutsDialogTemplate = new ShortcutsDialog_HtmlTemplateComponent(null, null, null, shortcutsDialogParameters);
    }
    shortcutsDialogTemplate.setRefName("hlp");
    TemplateComponent __curCmp__7 = __p__builderContext.getCurrentTemplateComponent();
    if (__curCmp__7 != null) {
      __curCmp__7.addChildTemplateComponent(shortcutsDialogTemplate.getTemplateName(), shortcutsDialogTemplate);
    }
    // the wrapper is only constructed; the dialog itself is built below
    new AbstractWrapper(shortcutsDialogTemplate) {
      public boolean shouldRenderUnWrapped(TBuilderContext __p__builderContext) {
        return false;
      }

    };
    // Builds the dialog directly into the header's output.
    TemplateComponent.buildTemplateComponent(shortcutsDialogTemplate, __p__builderContext);
    __p__builderContext.appendIndent();
    __p__builderContext.appendNewLine();
    // This script goes into the named "__JAVASCRIPT_CONTENT__" block, not inline in the div. The
    // commonController guard skips the call when that object is not defined.
    __p__builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    __p__builderContext.appendIndent();
    __p__builderContext.append("commonController && commonController.setExceptionStateToggler(function () {");
    __p__builderContext.appendNewLine();
    __p__builderContext.increaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("Webr.Event.callMethod(\"");
    // The toggler posts to the event path of toggleExceptionExpand with no parameters.
    __p__builderContext.append(JsStringUtil.stringLiteral(__p__builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleExceptionExpand")));
    __p__builderContext.append("\", {});");
    __p__builderContext.appendNewLine();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("});");
    __p__builderContext.appendNewLine();
    __p__builderContext.appendIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.appendNewLine();
    __p__builderContext.appendNewLine();
    // The block is closed before the div's closing tag is written, so that tag stays in the normal
    // output.
    __p__builderContext.endContentBlock();
    __p__builderContext.decreaseIndent();
    __p__builderContext.appendIndent();
    __p__builderContext.append("</div>");
    __p__builderContext.appendNewLine();
  }

  /**
   * Builds the same child components as renderTemplate, in the same order (DropdownLinks, "uwf",
   * "hlp"), without writing markup. A child added or removed in one method has to be matched in
   * the other.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> templateData, TBuilderContext __p__builderContext) {
    for (Entity issueLinkPrototype : ServiceLocator.<IssueLinkTypeAux>getBean("issueLinkTypeAux").getLinkPrototypesExceptDuplicate()) {
      Map<String, Object> dropdownLinkParameters = TemplateComponent.newParamsMap();
      dropdownLinkParameters.put("linkPrototype", issueLinkPrototype);
      dropdownLinkParameters.put("inward", false);
      TemplateComponent dropdownLinkTemplate;
      TemplateComponent __curCmp__ = __p__builderContext.getCurrentTemplateComponent();
      if (__curCmp__ != null) {
        String childTemplateName = "DropdownLink";
        dropdownLinkTemplate = __p__builderContext.getOldChildTemplateComponent(childTemplateName);
        if (dropdownLinkTemplate != null) {
          dropdownLinkTemplate.setTemplateParameters(dropdownLinkParameters);
        } else {
          dropdownLinkTemplate = new DropdownLink_HtmlTemplateComponent(__curCmp__, childTemplateName, dropdownLinkParameters);
        }
        // Unlike renderTemplate, the child is registered inside the branch that found a current
        // component, using the same component that was checked.
        __curCmp__.addChildTemplateComponent(dropdownLinkTemplate.getTemplateName(), dropdownLinkTemplate);
      } else {
        // With no current component this uses the constructor that takes only parameters, not the
        // four-argument form renderTemplate uses.
        dropdownLinkTemplate = new DropdownLink_HtmlTemplateComponent(dropdownLinkParameters);
      }
      TemplateComponent.buildComponentTree(dropdownLinkTemplate, __p__builderContext);
      if (PrimitiveAssociationSemantics.<Boolean>get(issueLinkPrototype, "directed", Boolean.class, null)) {
        Map<String, Object> dropdownLinkParameters2 = TemplateComponent.newParamsMap();
        dropdownLinkParameters2.put("linkPrototype", issueLinkPrototype);
        dropdownLinkParameters2.put("inward", true);
        TemplateComponent dropdownLinkTemplate2;
        TemplateComponent __curCmp__2 = __p__builderContext.getCurrentTemplateComponent();
        if (__curCmp__2 != null) {
          String childTemplateName = "DropdownLink";
          dropdownLinkTemplate2 = __p__builderContext.getOldChildTemplateComponent(childTemplateName);
          if (dropdownLinkTemplate2 != null) {
            dropdownLinkTemplate2.setTemplateParameters(dropdownLinkParameters2);
          } else {
            dropdownLinkTemplate2 = new DropdownLink_HtmlTemplateComponent(__curCmp__2, childTemplateName, dropdownLinkParameters2);
          }
          __curCmp__2.addChildTemplateComponent(dropdownLinkTemplate2.getTemplateName(), dropdownLinkTemplate2);
        } else {
          dropdownLinkTemplate2 = new DropdownLink_HtmlTemplateComponent(dropdownLinkParameters2);
        }
        TemplateComponent.buildComponentTree(dropdownLinkTemplate2, __p__builderContext);
      }
    }
    Map<String, Object> userWatchFoldersParameters = TemplateComponent.newParamsMap();
    // Reads issueFolder, which the before-render handler sets from the "folder" parameter.
    userWatchFoldersParameters.put("folder", issueFolder);
    TemplateComponent userWatchFoldersTemplate;
    TemplateComponent __curCmp__3 = __p__builderContext.getCurrentTemplateComponent();
    if (__curCmp__3 != null) {
      String childTemplateName2 = "uwf";
      userWatchFoldersTemplate = __p__builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (userWatchFoldersTemplate != null) {
        userWatchFoldersTemplate.setTemplateParameters(userWatchFoldersParameters);
      } else {
        userWatchFoldersTemplate = new UserWatchFolders_HtmlTemplateComponent(__curCmp__3, childTemplateName2, userWatchFoldersParameters);
      }
      __curCmp__3.addChildTemplateComponent(userWatchFoldersTemplate.getTemplateName(), userWatchFoldersTemplate);
    } else {
      userWatchFoldersTemplate = new UserWatchFolders_HtmlTemplateComponent(userWatchFoldersParameters);
    }
    TemplateComponent.buildComponentTree(userWatchFoldersTemplate, __p__builderContext);
    final Map<String, Object> shortcutsDialogParameters = TemplateComponent.newParamsMap();
    TemplateComponent shortcutsDialogTemplate;
    TemplateComponent __curCmp__4 = __p__builderContext.getCurrentTemplateComponent();
    if (__curCmp__4 != null) {
      String childTemplateName3 = "hlp";
      shortcutsDialogTemplate = __p__builderContext.getOldChildTemplateComponent(childTemplateName3);
      if (shortcutsDialogTemplate != null) {
        shortcutsDialogTemplate.setTemplateParameters(shortcutsDialogParameters);
      } else {
        shortcutsDialogTemplate = new ShortcutsDialog_HtmlTemplateComponent(__curCmp__4, childTemplateName3, shortcutsDialogParameters);
      }
      __curCmp__4.addChildTemplateComponent(shortcutsDialogTemplate.getTemplateName(), shortcutsDialogTemplate);
    } else {
      shortcutsDialogTemplate = new ShortcutsDialog_HtmlTemplateComponent(shortcutsDialogParameters);
    }
    TemplateComponent.buildComponentTree(shortcutsDialogTemplate, __p__builderContext);
  }

  /**
   * Called from the client's goToLoginScreen method. It only calls logout with the page location
   * the client sent; what follows is up to the authentication manager.
   */
  private void goToLoginScreen(String location) {
    ServiceLocator.<IAuthenticationManager>getBean("authenticationManager").logout(location);
  }

  /**
   * Flips the stored exceptions-expanded preference on the current user's display profile. It then
   * picks a message matching the new state and queues JavaScript that shows it as a system popup
   * for 2000 ms.
   */
  public void toggleExceptionExpand() {
    final DisplayUserProfile userProfile = ServiceLocator.<UserProfileService>getBean("userProfileService").getDisplayUserProfile(ServiceLocator.<CurrentUserProvider>getBean("currentUser").get());
    userProfile.setExceptionsExpanded(!(userProfile.isExceptionsExpanded()));
    // The message goes into a holder because the anonymous builder below can only capture
    // effectively final variables.
    final Wrappers._T<String> msg = new Wrappers._T<String>();
    if (userProfile.isExceptionsExpanded()) {
      msg.value = ServiceLocator.<Localizer>getBean("localizer").localizedMsg("HeaderNew.Exception_stack_traces_are_expanded_by_default");
    } else {
      msg.value = ServiceLocator.<Localizer>getBean("localizer").localizedMsg("HeaderNew.Exception_stack_traces_are_collapsed_by_default");
    }
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext __p__builderContext) {
        __p__builderContext.appendIndent();
        __p__builderContext.appendIndent();
        __p__builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
        __p__builderContext.append(JsStringUtil.stringLiteral(msg.value));
        __p__builderContext.append("\", 2000);");
        __p__builderContext.appendNewLine();
        __p__builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Returns a callback rather than acting at once. When the callback is invoked, it queues
   * JavaScript that calls removeWhatsNewToggle on ringController.
   */
  private _FunctionTypes._void_P0_E0 refreshNewFeaturesItem() {
    return new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        HeaderNew_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext __p__builderContext) {
            __p__builderContext.appendIndent();
            __p__builderContext.appendIndent();
            __p__builderContext.append("ringController.removeWhatsNewToggle();");
            __p__builderContext.appendNewLine();
            __p__builderContext.appendNewLine();
          }
        }, false, HeaderNew_HtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Asks the current-user provider afresh instead of reading loggedUser. The result is true only
   * with both CREATE_ISSUE and LINK_ISSUE, plus a new issue just created, no "pagerInfo"
   * parameter, or a pager with issues. On a list with zero results and no new issue, it returns
   * false.
   */
  private boolean canLink() {
    Entity user = ServiceLocator.<CurrentUserProvider>getBean("currentUser").get();
    return DnqUtils.<UserImpl>getPersistentClassInstance(user, "User").hasPermission(Permission.CREATE_ISSUE, user) && DnqUtils.<UserImpl>getPersistentClassInstance(user, "User").hasPermission(Permission.LINK_ISSUE, user) && (newIssueCreated || getTemplateParameters().get("pagerInfo") == null || (((PagerInfo) getTemplateParameters().get("pagerInfo")).getIssuesDTO().isNotEmpty()));
  }

  private void refreshWatchFolderCombo() {
    // Finds the child registered as "uwf" and passes it on; refreshChecked ignores a missing
    // child.
    UserWatchFolders_HtmlTemplateComponent userWatchFolders_tc = (UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("uwf");
    refreshChecked(userWatchFolders_tc);
  }

  private void showShortcutsDialog() {
    // Expects the "hlp" child that renderTemplate and doBuildComponentTree register. Without it
    // the lookup gives null and showDlg would throw.
    ShortcutsDialog_HtmlTemplateComponent shortcutsDialog_tc = (ShortcutsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("hlp");
    shortcutsDialog_tc.showDlg();
  }

  private String getIssueToggleTooltip() {
    // Fills the message's shortcut placeholder with the presentation of the "MyWatchFolder" key
    // stroke from the key container.
    return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("IssuesItemAndUserWatchFolders.My_pinned_saved_searches_and_tags_{shortcut}", ServiceLocator.<IKeyContainer>getBean("keyContainer").getKeyStroke("MyWatchFolder").getPresentation());
  }

  private String getCreateIssueToggleTooltip() {
    return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("NewIssueMenuItem.Create_new_issue_as_link");
  }

  private String getLoginTitle() {
    // Guests get the localized guest label. Other users get their visible name, cut when over 50
    // characters: a 60-character name becomes its first 50 characters plus "...", or 53 in all,
    // while a 50-character name is kept as is.
    if (DnqUtils.<UserImpl>getPersistentClassInstance(loggedUser, "User").isGuest(loggedUser)) {
      return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.Guest");
    } else {
      String name = DnqUtils.<UserImpl>getPersistentClassInstance(loggedUser, "User").getVisibleName(loggedUser);
      return name.length() > 50 ? StringUtils.substring(name, 0, 50) + "..." : name;
    }
  }

  /**
   * Guests see the log-in label, everyone else the log-out label. The item that shows it always
   * points at "#".
   */
  private String getLoginLogoutTitle() {
    if (DnqUtils.<UserImpl>getPersistentClassInstance(loggedUser, "User").isGuest(loggedUser)) {
      return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.LogIn");
    } else {
      return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.LogOut");
    }
  }

  private String getSignUpTitle() {
    return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.SignUp");
  }

  private String getRegisterFormUrl() {
    return "#";
  }

  /**
   * Guests get "#". Other users get the profile URL of the user the provider returns now, not of
   * loggedUser.
   */
  private String getProfileUrl() {
    return DnqUtils.<UserImpl>getPersistentClassInstance(loggedUser, "User").isGuest(loggedUser) ? "#" : ServiceLocator.<UserProfileService>getBean("userProfileService").getProfileUrl(ServiceLocator.<CurrentUserProvider>getBean("currentUser").get());
  }

  private String getMenuItems() {
    return "{}";
  }

  private String getAuthModulesTitle() {
    return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("HeaderNew.Auth_Modules");
  }

  private String getMoreTitle() {
    return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("HeaderNew.More_settings");
  }

  /**
   * True only for a non-guest holding READ_PROFILE or UPDATE_PROFILE. renderTemplate writes it
   * into the script, where it gates the profile item.
   */
  private boolean canReadOwnProfile() {
    return !(DnqUtils.<UserImpl>getPersistentClassInstance(loggedUser, "User").isGuest(loggedUser)) && (DnqUtils.<UserImpl>getPersistentClassInstance(loggedUser, "User").hasPermission(Permission.READ_PROFILE, loggedUser) || DnqUtils.<UserImpl>getPersistentClassInstance(loggedUser, "User").hasPermission(Permission.UPDATE_PROFILE, loggedUser));
  }

  /**
   * Null-tolerant read: a null instance yields false.
   */
  public static boolean get$NewIssueCreated(HeaderNew_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.newIssueCreated;
    } else {
      return false;
    }
  }

  /**
   * Returns the stored value, or false without storing anything when the instance is null.
   */
  public static boolean set$NewIssueCreated(HeaderNew_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.newIssueCreated = value;
      return value;
    } else {
      return false;
    }
  }

  /**
   * Does nothing for a null child. Otherwise it queues a refresh response for that child through
   * addCommandResponseSafe.
   */
  private static void refreshChecked(UserWatchFolders_HtmlTemplateComponent userWatchFolders_tc) {
    if (null != userWatchFolders_tc) {
      Widget.addCommandResponseSafe(userWatchFolders_tc, HtmlTemplate.refresh(userWatchFolders_tc));
    }
  }
}
