/*
 * Renders the page shown when a request fails with an exception, and handles the user's choice to
 * report the error or go back. The before-render handler reads the exception from the servlet
 * error attribute. For users who hold the admin permission, it also reads the configured log
 * directory. initTemplateProperties stamps the time the page was built, and renderTemplate then
 * writes the markup from these fields: a heading, a prefilled details textarea, a checkbox,
 * buttons and a stack-trace block. The report and backToList event handlers call the methods of
 * the same names, and showAsBSoD, read from a system property, switches the page between showing
 * the exception openly and showing a generic message with the trace hidden.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the template named "Exception". Its three fields are filled before
 * rendering and then read by renderTemplate and report, so both depend on initTemplateProperties
 * and the before-render handler having run.
 */
public class Exception_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Exception taken from the current request by the before-render handler. renderTemplate writes
   * its message and stack trace, and report posts it to the bug reporter.
   */
  private Throwable throwable;
  /**
   * Log directory shown on the page. It stays null unless the before-render handler finds a
   * current user with ADMIN_UPDATE_APP, and renderTemplate writes the logs line only when it is
   * non-null.
   */
  private String logsDir;
  /**
   * Milliseconds since the epoch, taken when template properties are initialised rather than when
   * the exception was thrown. It is passed to getSystemInfo to build the environment text in the
   * details textarea.
   */
  private Long thrownAt;

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass on, with the other one null. The forms that take no template name use "Exception".
   */
  public Exception_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Exception_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Exception_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Exception_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Exception_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Exception", templateParameters);
  }

  public Exception_RootHtmlTemplateComponent() {
    super(null, null, "Exception");
  }

  @Override
  protected void initEventHandlers() {
    // Fills throwable and logsDir, which renderTemplate and report later read. The permission
    // check fetches the "currentUser" bean three times and is evaluated again on every render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        // the logs location is only revealed to users allowed to administer the application
        if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent() && ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
          logsDir = ConfigurationParameter.getParameter("jetbrains.youtrack.logDir");
        }
        // Servlet containers store the exception that triggered an error page under this standard
        // request attribute. It is read for every user, whatever their permission.
        throwable = (Throwable) BaseApplication.getRequest().getAttribute("javax.servlet.error.exception");
      }
    };

    // The report event takes the text from "__param__details" and the flag from
    // "__param__sendExtended". The Boolean is unboxed into report's boolean parameter, so the
    // event must carry the flag, or the unboxing throws a NullPointerException.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_report")) {
      public void handle() {
        report((String) ControllerOperations.getEventParameter("__param__details", String.class), (Boolean) ControllerOperations.getEventParameter("__param__sendExtended", Boolean.class));
      }
    });

    // The backToList event takes no parameters and only triggers the redirect response built in
    // backToList.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_backToList")) {
      public void handle() {
        backToList();
      }
    });


  }

  @Override
  protected void initTemplateProperties() {
    // The time is taken once per component, so every environment block built from it shares the
    // same timestamp.
    this.thrownAt = System.currentTimeMillis();
  }

  /**
   * Sets the layout's "title" to the localized internal-error text, with the HTML-escaped
   * application name as its argument. "rootClass" becomes "errorPage" when showAsBSoD is true and
   * "errorPage exception" when it is false.
   */
  public void fillLayoutParameters(Map<String, Object> templateParams, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParams).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Exception.{YouTrack}_|_internal_error", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
    // The current template component is cast to this class so that showAsBSoD is called on the
    // instance being rendered.
    MapSequence.fromMap(templateParams).put("rootClass", "errorPage" + (((Exception_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showAsBSoD() ? "" : " exception"));
  }


  /**
   * Writes the page markup in document order. Each increaseIndent is paired with a decreaseIndent
   * before the matching closing tag, so adding or removing an element means keeping those pairs
   * balanced or the indentation of everything after it shifts.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1");
    builderContext.append(" class=\"errorPage-title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // In BSoD mode the heading is the escaped exception message. Otherwise it is the generic
    // localized "something went wrong" text, and the real message appears only in the stack-trace
    // block.
    if (((Exception_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showAsBSoD()) {
      builderContext.append(HtmlStringUtil.html(ExceptionUtil.getMessage(throwable)));
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Exception.Oops_Something_went_wrong", builderContext, new Object[0]);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel errorPage-exception\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel-title\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Exception.Please_provide_some_additional_details_about_the_problem_e_g_steps_to_reproduce_recent_activities_etc", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-bl-wrapper\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-bl-center\"");
    builderContext.append(" style=\"");
    builderContext.append("width: 100%");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-bl-north\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The logs line is written only for admins. The directory reaches the localized message
    // through a callback, which HTML-escapes it when the message fills its {0} slot.
    if (logsDir != null) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Exception.Logs_location_for_detailed_investigation_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append(HtmlStringUtil.html(logsDir));
        }
      }});
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Checkbox input "sendDetails". Its name, ref path and id all come from the same labeled input
    // name, so the label further down can point at it.
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendDetails"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sendDetails"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("sendDetails")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // registerInputValue registers the input with a default of true and returns its current value.
    // The checkbox is therefore checked unless a posted value turns it off.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendDetails"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sendDetailsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("sendDetailsLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("sendDetails")}));
    builderContext.append("\"");
    builderContext.append(">Send sensitive details (OS and JVM version, hardware configuration)</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-bl-wrapper\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-bl-center\"");
    builderContext.append(" style=\"");
    builderContext.append("width: 100%");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The details textarea is prefilled with two blank lines, an "===Environment details==="
    // heading and the system info for thrownAt. The blank lines leave room at the top for the
    // user's own description.
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("details"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("details"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("details")})));
    builderContext.append("\"");
    builderContext.append(" rows=\"");
    builderContext.append(HtmlStringUtil.html(10));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(">");
    // The whole prefilled value goes through registerInputValue, so a posted value for "details"
    // takes its place. The result is HTML-escaped because it sits inside the textarea element.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue("\n\n===Environment details===" + TrackerBugReporter.get().getSystemInfo(thrownAt)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("details"), true, new Object[0]), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script placed in the JavaScript content block that looks up the details widget by id and
    // focuses it. The id is escaped as a JavaScript string literal, because it is inserted between
    // double quotes.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "details"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-bl-south\"");
    builderContext.append(" style=\"");
    builderContext.append("text-align: right");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "show error details" button is written only when not in BSoD mode. That is the only mode
    // in which the stack-trace block below carries the "hidden" class.
    if (!((Exception_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showAsBSoD()) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=");
      builderContext.append("\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showExceptionButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("showExceptionButton")})));
      builderContext.append("\"");
      // The button's class list ends with an id looked up in InlineClassIdMap, appended after the
      // shared button classes.
      builderContext.append(" class=\"jt-button ring-btn ");
      builderContext.append(InlineClassIdMap.getInstance().getId("Exception_g5asor_c1a0a0a0a0b1a1a"));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Exception.Show_error_details", new Object[0])));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    // The remaining buttons are always written. Back, back-to-list and report each get a ref path
    // and an id derived from their labeled names, in the same way as the inputs above.
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("backButton")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backToListButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("backToListButton")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Exception.Back_to_issue_list", builderContext, new Object[0]);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reportButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("reportButton")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Exception.Report", builderContext, new Object[0]);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("exception"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("exception")})));
    builderContext.append("\"");
    // The class attribute is "hidden" outside BSoD mode and empty in BSoD mode, so the stack trace
    // is shown at once only when showAsBSoD is true.
    builderContext.append(" class=\"");
    if (!((Exception_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showAsBSoD()) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<pre>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The full stack trace is HTML-escaped, so angle brackets in exception messages or class names
    // cannot break the surrounding pre element.
    builderContext.append(HtmlStringUtil.html(ExceptionUtil.stackTraceToString(throwable)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</pre>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * When an action controller is present, rendering starts from a fresh parameter map from
   * newParamsMap. Otherwise the superclass builds the parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = newParamsMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }


  /**
   * Posts the stored throwable together with the user's text, then queues a response for the
   * browser. On success it queues a system message plus a delayed redirect script, and on failure
   * an error message.
   */
  public void report(String details, boolean sendExtended) {

    TrackerBugReporter reporter = TrackerBugReporter.get();
    // When sendExtended is true, the text sent is whatever getExtendedSystemInfo builds from
    // details. When it is false, details is sent unchanged.
    TrackerBugReporter.ReportStatus status = reporter.postException(throwable, (sendExtended ? reporter.getExtendedSystemInfo(details) : details));

    if (status.isSucceed()) {
      final TemplateComponent pThis = this;
      // The success message is the reporter's own status text, shown through the default
      // system-message response.
      Widget.addCommandResponseSafe(pThis, BaseHtmlTemplate.showSystemMessageDefault(pThis, status.getMessage()));
      // redirect to the issue list a few seconds after the success message is shown
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("window.setTimeout(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.Event.redirect(\"");
          // Same Issues template URI with "folderId" that backToList redirects to, escaped here as
          // a JavaScript string literal.
          builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[0])));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}, 3000);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, pThis)));
    } else {
      final TemplateComponent pThis = this;
      // On failure there is no redirect, so the user stays on the page and can retry. The
      // reporter's message is passed with 10000 as the display duration.
      Widget.addCommandResponseSafe(pThis, BaseHtmlTemplate.showErrorMessage(pThis, status.getMessage(), 10000));
    }
  }

  /**
   * Reads the system property on every call, so each check during one render looks at it again.
   * The match ignores case and an unset property counts as "disabled". For example, "ENABLED"
   * gives true, while "true" or "yes" give false.
   */
  public boolean showAsBSoD() {
    return "enabled".equalsIgnoreCase(System.getProperty("youtrack.fatal.error.notification", "disabled"));
  }

  /**
   * Queues a redirect to the issue list as the command response, without posting anything about
   * the exception.
   */
  public void backToList() {
    final TemplateComponent pThis = this;
    Widget.addCommandResponseSafe(pThis, BaseHtmlTemplate.redirect(pThis, UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[0])));
  }

}
