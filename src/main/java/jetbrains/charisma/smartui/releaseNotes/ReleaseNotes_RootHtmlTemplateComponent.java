/*
 * Renders a release-notes page for an issue folder and a query, in two passes tied together by a
 * session token. onEnter reads request parameters and the session into the sessionToken,
 * filterFolder and reload fields, which renderTemplate, doBuildComponentTree and reload() then
 * read. When the token parameter differs from the session value, the page shows a loading block
 * whose script fires the reload event, and reload() redirects to the same page with the session
 * value as token, so the next pass finds matching tokens and renders the content child. The
 * view-option checkboxes flip flags and redirect through reload(), so the new values travel in the
 * URL, while the inline editor edits the title parameter.
 */
package jetbrains.charisma.smartui.releaseNotes;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import javax.servlet.http.HttpSession;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root template component for the ReleaseNotes page; its three fields hold state filled by onEnter
 * and read by the rendering, tree-building and redirect methods.
 */
public class ReleaseNotes_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Value stored in the HTTP session under the session's own id, or null when that attribute is
   * absent or not a String, or empty when there is no session; reload() sends it back as the token
   * parameter.
   */
  private String sessionToken;
  /**
   * Folder looked up from the folderId parameter; when it is null the From line is left out and
   * the child receives a null folder.
   */
  private Entity filterFolder;
  /**
   * True when the token parameter does not match sessionToken; it selects the loading placeholder
   * instead of the content child and hides the view options.
   */
  private boolean reload;
  /**
   * Nests the component under a parent template and passes no action controller.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  /**
   * Used with an action controller and no parent, so the page parameters can come from the
   * controller's action parameters in initTemplateParameters.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * Top-level instance with given parameters under the template name ReleaseNotes, the same name
   * reload() redirects to.
   */
  public ReleaseNotes_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReleaseNotes", templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent() {
    super(null, null, "ReleaseNotes");
  }

  /**
   * Registers five handlers: clicks on the two view-option checkboxes, the title inline editor's
   * createeditor and submit events, and the methodCall_reload event that the loading script calls.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("description").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Flips the stored flag. The cast and unboxing rely on onEnter having stored false when
        // the parameter was missing, since a null here would throw. Example: false becomes true,
        // and reload() then redirects with showDescription set to true.
        getTemplateParameters().put("showDescription", !((Boolean)getTemplateParameters().get("showDescription")));
        // The flipped flag reaches the next request only through the redirect's query string,
        // which initTemplateParameters parses again.
        reload();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("comments").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same toggle for the comments flag, with the same reliance on the onEnter default.
        getTemplateParameters().put("showComments", !((Boolean)getTemplateParameters().get("showComments")));
        reload();
      }
    }));
    // Answers with JavaScript to evaluate on the client: it finds the title inline editor by its
    // widget id and the first event parameter, then gives it the HTML of a text input bound to the
    // title.
    addEventHandler(new TemplateEventHandler(getWidget("titleLinkInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // ContentBuilder runs the callback against a fresh builder bound to this component and
        // returns the text, which becomes the body of the eval response.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "titleLinkInlineEditor"))));
            builderContext.append("\", [\"");
            // The first event parameter is converted to text and JS-escaped so it can sit inside
            // the quoted array literal.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<String>getParameter(0, String.class))));
            builderContext.append("\"]).setEditor(\"");
            // The inner builder renders the input markup on its own, and stringLiteral escapes all
            // of it, so the quotes in its attributes do not end the outer setEditor string.
            builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<input");
                builderContext.append(" name=\"");
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), new Object[]{"set_title"})));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleText"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set_title")));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                // The input id is built from titleText and set_title, the same arguments
                // renderTemplate uses for the editor span's eid, which ties that span to this
                // input.
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), "set_title"})));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // Registers the input with the current title as its value; when the form is
                // posted, the populator writes the submitted string back under title in this
                // component's template parameters.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title")), new ValuePopulator() {
                  public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    BoundValue<String> __bv = (BoundValue<String>)_bv;
                    builderContext.getCurrentTemplateComponent().getTemplateParameters().put("title", __bv.getParameterValue(String.class));
                  }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), true, new Object[]{"set_title"}), false)));
                builderContext.append("\"/>");
                builderContext.appendNewLine();
              }
            }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
      }
    }));
    // After a title is submitted, resets the editor's presentation to the same Click To Add a
    // Title link that renderTemplate draws when the title is empty.
    addEventHandler(new TemplateEventHandler(getWidget("titleLinkInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The emitted script keeps the looked-up editor in a variable and calls
            // setPresentation only when that lookup returned something truthy.
            builderContext.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "titleLinkInlineEditor"))));
            builderContext.append("\", [\"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<String>getParameter(0, String.class))));
            builderContext.append("\"]));");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("if (editor) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("editor.setPresentation(\"");
            builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleLink"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                // p0 carries set, the same value the link in renderTemplate uses, and the id is
                // built from the same arguments, so the restored link matches the original.
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set")));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set"})));
                builderContext.append("\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotes.Click_To_Add_a_Title", builderContext);
                builderContext.append("</a>");
                builderContext.appendNewLine();
              }
            }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ReleaseNotes_RootHtmlTemplateComponent.this)));
      }
    }));
    // Server side of the call made by the loading script; the event path string here must stay
    // equal to the one renderTemplate writes into that script.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_reload")) {

      public void handle() {
        // Redirects with the session token, which turns the next pass into the content pass.
        reload();
      }

    });
  }

  /**
   * Sets the title handed to the outer layout: the application name when q is null, empty or only
   * whitespace, otherwise a localized pair of the trimmed query and the application name, both
   * HTML-escaped. Example: a q of two spaces, #Unresolved and a space gives the pair built from
   * #Unresolved and the name; a q of three spaces trims to empty and yields the name alone.
   */
  public void fillLayoutParameters(Map<String, Object> _outerVar_templateParameters, TBuilderContext _outerVar_builderContext) {
    MapSequence.fromMap(_outerVar_templateParameters).put("title", (isEmpty_ky5h6g_a0b0a0a1(trim_ky5h6g_a0a1a0a0b(((String)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")))) ? ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName() : ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ReleaseNotes.{0}_|_{1}", _outerVar_builderContext, HtmlStringUtil.html(trim_ky5h6g_a0c0a1a0a0b(((String)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")))), HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()))));
  }

  /**
   * Grants access only when the current user, fetched as a persistent UserImpl, holds READ_ISSUE;
   * the same current user is also passed as the second argument of hasPermission.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
  }

  /**
   * Fills the fields that renderTemplate, doBuildComponentTree and reload() read; before it has
   * run, reload keeps its default false and filterFolder stays null.
   */
  protected void onEnter() {
    // Defaults both view flags to false when the request left them out, so the toggle handlers can
    // unbox them and the child gets a definite value.
    if (getTemplateParameters().get("showDescription") == null) {
      getTemplateParameters().put("showDescription", false);
    }
    if (getTemplateParameters().get("showComments") == null) {
      getTemplateParameters().put("showComments", false);
    }
    filterFolder = IssueFolderUtil.findById(((String)getTemplateParameters().get("folderId")));
    // The current request's session supplies both the attribute and its id used as the key below.
    final HttpSession session = BaseApplication.getRequest().getSession();
    // asType yields null when the attribute is absent or not a String, while a null session yields
    // the empty string instead.
    sessionToken = ((session == null ? "" : asType(session.getAttribute(session.getId()), String.class)));
    // notEquals treats two nulls as equal. Example: with no token parameter and no session
    // attribute both sides are null, so reload is false and the content renders at once; with no
    // token but a String attribute present, the first pass shows the loading block.
    reload = notEquals(((String)getTemplateParameters().get("token")), sessionToken);
  }

  protected void renderTemplate(Map<String, Object> _outerVar_templateParameters, TBuilderContext _outerVar_builderContext) {
    // The id is built from the same input name as the outer div's checkId call below, so the
    // refresh target is that wrapping div.
    String id = ParameterUtil.getParameterString("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesInHtml")});
    setRefreshElementId(id);
    // Stops here when tryRenderHidden reports that it handled output for this id, so this method
    // writes none of its markup.
    if (tryRenderHidden(_outerVar_templateParameters, _outerVar_builderContext, id)) {
      return;
    }
    _outerVar_builderContext.appendIndent();
    _outerVar_builderContext.append("<div");
    _outerVar_builderContext.append(" cn=\"");
    _outerVar_builderContext.append(_outerVar_builderContext.getCurrentTemplateComponent().getRefPath("issuesInHtml"));
    _outerVar_builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_outerVar_builderContext);
    _outerVar_builderContext.append(" id=\"");
    _outerVar_builderContext.append(HtmlStringUtil.html(_outerVar_builderContext.checkId("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesInHtml")})));
    _outerVar_builderContext.append("\"");
    _outerVar_builderContext.append(">");
    _outerVar_builderContext.appendNewLine();
    _outerVar_builderContext.increaseIndent();
    // The view-options button and menu appear only on the content pass, not while the loading
    // placeholder is shown.
    if (!(reload)) {
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<button");
      _outerVar_builderContext.append(" cn=\"");
      _outerVar_builderContext.append(_outerVar_builderContext.getCurrentTemplateComponent().getRefPath("viewOptions"));
      _outerVar_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_outerVar_builderContext);
      _outerVar_builderContext.append(" id=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(_outerVar_builderContext.checkId("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewOptions")})));
      _outerVar_builderContext.append("\"");
      _outerVar_builderContext.append(" class=\"jt-menu-button ring-link rn-view rn-view__item\"");
      _outerVar_builderContext.append(" data-toggle-onclick=\"true\">");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.increaseIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotes.View_Options", _outerVar_builderContext);
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.decreaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("</button>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<ul class=\"jt-menu\">");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.increaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<li>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.increaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<a");
      _outerVar_builderContext.append(" class=\"rn-view__item\"");
      _outerVar_builderContext.append(" href=\"javascript:void(0)\">");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.increaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<input");
      _outerVar_builderContext.append(" name=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"), new Object[]{})));
      _outerVar_builderContext.append("\"");
      _outerVar_builderContext.append(" cn=\"");
      _outerVar_builderContext.append(_outerVar_builderContext.getCurrentTemplateComponent().getRefPath("description"));
      _outerVar_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_outerVar_builderContext);
      _outerVar_builderContext.append(" id=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(_outerVar_builderContext.checkId("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description")})));
      _outerVar_builderContext.append("\"");
      _outerVar_builderContext.append(" class=\"jt-input\"");
      _outerVar_builderContext.append(" type=\"checkbox\"");
      // InputUtil.toBoolean of the registered value decides whether the checked attribute is
      // written; the value comes from showDescription, which onEnter defaulted to false.
      if (InputUtil.toBoolean(_outerVar_builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((((Boolean)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")))), ParameterUtil.getParameterStringWithPost(_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"), true, new Object[]{}), false))) {
        _outerVar_builderContext.append(" checked=\"checked\"");
      }
      _outerVar_builderContext.append("/>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<label");
      _outerVar_builderContext.append(" cn=\"");
      _outerVar_builderContext.append(_outerVar_builderContext.getCurrentTemplateComponent().getRefPath("descriptionLabel"));
      _outerVar_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_outerVar_builderContext);
      _outerVar_builderContext.append(" id=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(_outerVar_builderContext.checkId("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("descriptionLabel")})));
      _outerVar_builderContext.append("\"");
      _outerVar_builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotes.Show_description", _outerVar_builderContext);
      _outerVar_builderContext.append("</label>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.decreaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("</a>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.decreaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("</li>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<li>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.increaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<a");
      _outerVar_builderContext.append(" class=\"rn-view__item\"");
      _outerVar_builderContext.append(" href=\"javascript:void(0)\">");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.increaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<input");
      _outerVar_builderContext.append(" name=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comments"), new Object[]{})));
      _outerVar_builderContext.append("\"");
      _outerVar_builderContext.append(" cn=\"");
      _outerVar_builderContext.append(_outerVar_builderContext.getCurrentTemplateComponent().getRefPath("comments"));
      _outerVar_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_outerVar_builderContext);
      _outerVar_builderContext.append(" id=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(_outerVar_builderContext.checkId("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comments")})));
      _outerVar_builderContext.append("\"");
      _outerVar_builderContext.append(" class=\"jt-input\"");
      _outerVar_builderContext.append(" type=\"checkbox\"");
      // Same pattern for the comments checkbox, driven by showComments.
      if (InputUtil.toBoolean(_outerVar_builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((((Boolean)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")))), ParameterUtil.getParameterStringWithPost(_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comments"), true, new Object[]{}), false))) {
        _outerVar_builderContext.append(" checked=\"checked\"");
      }
      _outerVar_builderContext.append("/>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<label");
      _outerVar_builderContext.append(" cn=\"");
      _outerVar_builderContext.append(_outerVar_builderContext.getCurrentTemplateComponent().getRefPath("commentsLabel"));
      _outerVar_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_outerVar_builderContext);
      _outerVar_builderContext.append(" id=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(_outerVar_builderContext.checkId("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsLabel")})));
      _outerVar_builderContext.append("\"");
      _outerVar_builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotes.Show_comments", _outerVar_builderContext);
      _outerVar_builderContext.append("</label>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.decreaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("</a>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.decreaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("</li>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.decreaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("</ul>");
      _outerVar_builderContext.appendNewLine();
    }
    _outerVar_builderContext.appendIndent();
    _outerVar_builderContext.append("<h1>");
    _outerVar_builderContext.appendNewLine();
    _outerVar_builderContext.increaseIndent();
    // A non-empty title is printed HTML-escaped; otherwise a clickable placeholder link and an
    // inline editor span let the user enter one.
    if (isNotEmpty_ky5h6g_a0a0a0e0f0c0e(((String)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title")))) {
      _outerVar_builderContext.append(HtmlStringUtil.html(((String)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title"))));
    } else {
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<a");
      _outerVar_builderContext.append(" cn=\"");
      _outerVar_builderContext.append(_outerVar_builderContext.getCurrentTemplateComponent().getRefPath("titleLink"));
      _outerVar_builderContext.append("\"");
      _outerVar_builderContext.append(" p0=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set")));
      _outerVar_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_outerVar_builderContext);
      _outerVar_builderContext.append(" id=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(_outerVar_builderContext.checkId("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set"})));
      _outerVar_builderContext.append("\"");
      _outerVar_builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotes.Click_To_Add_a_Title", _outerVar_builderContext);
      _outerVar_builderContext.append("</a>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<span");
      _outerVar_builderContext.append(" cn=\"");
      _outerVar_builderContext.append(_outerVar_builderContext.getCurrentTemplateComponent().getRefPath("titleLinkInlineEditor"));
      _outerVar_builderContext.append("\"");
      _outerVar_builderContext.append(" p0=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString("set")));
      _outerVar_builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_outerVar_builderContext);
      _outerVar_builderContext.append(" id=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(_outerVar_builderContext.checkId("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLinkInlineEditor"), "set"})));
      _outerVar_builderContext.append("\"");
      // pid carries the titleLink anchor's id and eid the id of the titleText input that the
      // createeditor response builds, tying the editor span to both elements.
      _outerVar_builderContext.append(" pid=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleLink"), "set"})));
      _outerVar_builderContext.append("\" eid=\"");
      _outerVar_builderContext.append(HtmlStringUtil.html(_outerVar_builderContext.checkId("id", new Object[]{_outerVar_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleText"), "set_title"})));
      _outerVar_builderContext.append("\"></span>");
      _outerVar_builderContext.appendNewLine();
    }
    _outerVar_builderContext.decreaseIndent();
    _outerVar_builderContext.appendIndent();
    _outerVar_builderContext.append("</h1>");
    _outerVar_builderContext.appendNewLine();
    _outerVar_builderContext.appendIndent();
    _outerVar_builderContext.append("<div");
    _outerVar_builderContext.append(" class=\"rn-query\"");
    _outerVar_builderContext.append(">");
    _outerVar_builderContext.appendNewLine();
    _outerVar_builderContext.increaseIndent();
    // EntityOperations.equals does the null test on the entity; when a folder was found, its name,
    // or the null-name placeholder when it has none, is escaped and shown.
    if (!(EntityOperations.equals(filterFolder, null))) {
      _outerVar_builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotes.From_{0}", _outerVar_builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(filterFolder, "name", String.class, IssueFolderImpl.getNullName())));
      _outerVar_builderContext.appendNewLine();
    }
    // Any non-null q, even an empty string, gets a link to the Issues page carrying the same q and
    // folderId.
    if ((String)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q") != null) {
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<a");
      _outerVar_builderContext.append(" href=\"");
      // Both values pass through the converter into query parameters, and the finished URI is
      // escaped for the href attribute.
      _outerVar_builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", (String)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("folderId", (String)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      _outerVar_builderContext.append("\">");
      _outerVar_builderContext.append(HtmlStringUtil.html((String)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q")));
      _outerVar_builderContext.append("</a>");
      _outerVar_builderContext.appendNewLine();
    }
    _outerVar_builderContext.decreaseIndent();
    _outerVar_builderContext.appendIndent();
    _outerVar_builderContext.append("</div>");
    _outerVar_builderContext.appendNewLine();
    // Loading pass: a placeholder and a deferred script that, 100 ms after it runs, calls the
    // methodCall_reload event; its handler redirects with the session token so the following pass
    // takes the else branch.
    if (reload) {
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<div class=\"nothing\">");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.increaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<h1>");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotes.Loading", _outerVar_builderContext);
      _outerVar_builderContext.append("</h1>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.decreaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("</div>");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("<script type=\"text/javascript\"");
      _outerVar_builderContext.append(LinkUtil.DEFER_STRING);
      _outerVar_builderContext.append(">");
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("window.setTimeout(function () {");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.increaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("Webr.Event.callMethod(\"");
      // This event path must match the one registered in initEventHandlers; stringLiteral escapes
      // it for the JavaScript string.
      _outerVar_builderContext.append(JsStringUtil.stringLiteral(_outerVar_builderContext.getCurrentTemplateComponent().getEventPath("methodCall_reload")));
      _outerVar_builderContext.append("\", {});");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.decreaseIndent();
      _outerVar_builderContext.appendIndent();
      _outerVar_builderContext.append("}, 100);");
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.appendNewLine();
      _outerVar_builderContext.append("</script>");
      _outerVar_builderContext.appendNewLine();
    } else {
      // Content pass: the child receives folder, query and both flags. doBuildComponentTree builds
      // the same four parameters, so any change to them has to be made in both places.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("folder", filterFolder);
      childTemplateParameters.put("query", (String)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      childTemplateParameters.put("showDescription", (Boolean)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription"));
      childTemplateParameters.put("showComments", (Boolean)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments"));
      TemplateComponent childTemplateComponent;
      TemplateComponent _temp = _outerVar_builderContext.getCurrentTemplateComponent();
      if (_temp != null) {
        String recTemplateName = "rnc";
        // Reuses the child kept under rnc from an earlier build and only swaps in new parameters,
        // so its state carries over between renders; a new child is made when none exists.
        childTemplateComponent = _outerVar_builderContext.getOldChildTemplateComponent(recTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(_temp, recTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is created with null for everything but its
        // parameters.
        childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Sets the ref name on every path, including the child built without one.
      childTemplateComponent.setRefName("rnc");
      TemplateComponent currentTemplateComponent = _outerVar_builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // Registers the child with the current component under the child's template name; skipped
        // when there is no current component.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's markup into the same builder, inside the outer div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, _outerVar_builderContext);
    }
    _outerVar_builderContext.decreaseIndent();
    _outerVar_builderContext.appendIndent();
    _outerVar_builderContext.append("</div>");
    _outerVar_builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without writing markup, adding the rnc child only on the content
   * pass; while reload is true the tree gets no child.
   */
  protected void doBuildComponentTree(Map<String, Object> _outerVar_templateParameters, TBuilderContext _outerVar_builderContext) {
    if (reload) {
    } else {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("folder", filterFolder);
      childTemplateParameters.put("query", (String)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      childTemplateParameters.put("showDescription", (Boolean)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription"));
      childTemplateParameters.put("showComments", (Boolean)_outerVar_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments"));
      TemplateComponent childTemplateComponent;
      TemplateComponent _temp = _outerVar_builderContext.getCurrentTemplateComponent();
      if (_temp != null) {
        String recTemplateName = "rnc";
        childTemplateComponent = _outerVar_builderContext.getOldChildTemplateComponent(recTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(_temp, recTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, this registers the child on _temp directly and sets no ref name;
        // the choice between reusing and creating is the same.
        _temp.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child's own tree building with the same builder.
      TemplateComponent.buildComponentTree(childTemplateComponent, _outerVar_builderContext);
    }
  }

  /**
   * Queues a redirect to the ReleaseNotes page with folderId, q, title, the current sessionToken
   * as token and both flags. The next onEnter compares that token with the session value, so if
   * the attribute is unchanged the request renders content rather than the loading block.
   */
  private void reload() {
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("ReleaseNotes", "folderId", new QueryParameter[]{new QueryParameter("folderId", (String)getTemplateParameters().get("folderId"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String)getTemplateParameters().get("q"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("title", (String)getTemplateParameters().get("title"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("token", sessionToken, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("showDescription", (Boolean)getTemplateParameters().get("showDescription"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("showComments", (Boolean)getTemplateParameters().get("showComments"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
  }

  /**
   * With an action controller, reads the six page parameters from its action parameters and
   * converts them with typeConvertManager: folderId, q, title and token to String, the two flags
   * to boolean. Without one, the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> _rootMap = TemplateComponent.newParamsMap();
      MapSequence.fromMap(_rootMap).put("folderId", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("folderId")), String.class.getName())));
      MapSequence.fromMap(_rootMap).put("q", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("q")), String.class.getName())));
      MapSequence.fromMap(_rootMap).put("title", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("title")), String.class.getName())));
      MapSequence.fromMap(_rootMap).put("token", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("token")), String.class.getName())));
      // Converted with boolean as the target type and cast to Boolean; if this yields null,
      // onEnter replaces it with false.
      MapSequence.fromMap(_rootMap).put("showDescription", ((Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("showDescription")), boolean.class.getName())));
      MapSequence.fromMap(_rootMap).put("showComments", ((Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("showComments")), boolean.class.getName())));
      return _rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Null-tolerant trim used for the escaped query inside the layout title; it behaves exactly like
   * trim_ky5h6g_a0a1a0a0b.
   */
  public static String trim_ky5h6g_a0c0a1a0a0b(String query) {
    return (query == null ? null : query.trim());
  }

  /**
   * Returns value cast to cls, or null when value is null or of another type, since isInstance is
   * false for null.
   */
  private static <T> T asType(Object value, Class<T> cls) {
    return (cls.isInstance(value) ? (T)value : null);
  }

  /**
   * Null-safe inequality: two nulls are equal, one null against a value is unequal, otherwise
   * equals decides.
   */
  private static boolean notEquals(Object value1, Object value2) {
    return (value1 != null ? !value1.equals(value2) : value2 != null);
  }

  /**
   * True for null or a zero-length string; whitespace counts as content, which is why
   * fillLayoutParameters trims first.
   */
  public static boolean isEmpty_ky5h6g_a0b0a0a1(String val) {
    return val == null || val.length() == 0;
  }

  /**
   * Trim used for the emptiness test in fillLayoutParameters; returns null for null input.
   */
  public static String trim_ky5h6g_a0a1a0a0b(String query) {
    return (query == null ? null : query.trim());
  }

  /**
   * Title check for renderTemplate: no trimming happens, so a title of only spaces counts as
   * non-empty and is printed instead of the placeholder link.
   */
  public static boolean isNotEmpty_ky5h6g_a0a0a0e0f0c0e(String val) {
    return val != null && val.length() > 0;
  }
}
