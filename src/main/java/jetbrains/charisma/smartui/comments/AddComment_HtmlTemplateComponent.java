/*
 * Renders and drives the form for adding a comment to an issue: a textarea holding the current
 * user's comment draft, a Markdown checkbox, an optional attachment menu, a settings child, a
 * submit footer and a live preview. onEnter wraps the user's draft for the "issue" parameter in a
 * CommentWrapper kept in draftComment, which every render step, event handler and action then
 * reads or writes. renderTemplate emits the HTML and inline JavaScript and creates or reuses three
 * children named "ap", "cs" and "acp"; doBuildComponentTree registers the same children without
 * output. Browser events reach the handlers registered in initEventHandlers, which call save,
 * onUpload and draftGetter by event path.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.AttachTemplates;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component named "AddComment". Its state lives in two places: the template parameter
 * map, which onEnter fills with defaults, and the draftComment field. Both must be in place before
 * renderTemplate runs.
 */
public class AddComment_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only in onEnter and null until then. beforeRenderHandler, every event handler and every
   * action dereference it, so onEnter must run first. The same wrapper object is handed to the
   * "ap" child as "commentWrapper" and to the "cs" child as "wrapper", so changes made through
   * those children are seen here.
   */
  private CommentWrapper draftComment;

  /**
   * Constructor with a parent but no action controller; the controller slot is passed to
   * TemplateComponent as null.
   */
  public AddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root-level constructor with a controller and no parent component.
   */
  public AddComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Variants with no template name use the fixed name "AddComment" and have neither controller nor
   * parent.
   */
  public AddComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddComment", templateParameters);
  }

  public AddComment_HtmlTemplateComponent() {
    super(null, null, "AddComment");
  }

  /**
   * Wires one before-render hook and five handlers. The widget names "commentTextarea" and
   * "markdownToggle" and the "methodCall_*" event paths must match the names renderTemplate emits,
   * or browser events will not reach these handlers.
   */
  protected void initEventHandlers() {
    // Runs reattachDraftCommentIfExists on the draft before each render, so each render and its
    // emitted ids start from the draft as it is now rather than as it was in onEnter.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        AddComment_HtmlTemplateComponent.this.draftComment.reattachDraftCommentIfExists();
      }
    };
    // Fires on each change of the textarea value. It stores the posted text as the draft text,
    // copies that text into the preview child's "commentText" parameter and queues a refresh of
    // that child alone, so the preview follows typing without redrawing the whole form.
    addEventHandler(new TemplateEventHandler(getWidget("commentTextarea").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The value is read as a String through the labeled input of the textarea widget; whatever
        // arrives, including an empty string, replaces the draft text.
        AddComment_HtmlTemplateComponent.this.draftComment.setText((String)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("commentTextarea")).getWidgetId(), String.class));
        ((CommentPreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp")).getTemplateParameters().put("commentText", AddComment_HtmlTemplateComponent.this.draftComment.getText());
        // Only the preview is queued for refresh; the textarea itself is not redrawn, so the
        // user's cursor and selection stay as they are.
        Widget.addCommandResponseSafe(((CommentPreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp")), HtmlTemplate.refresh(((CommentPreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp"))));
      }
    }));
    // Fires when the Markdown checkbox is clicked. It updates the draft flag, mirrors it into the
    // preview and, when one exists, into the markup help nested under the settings child, then
    // queues refreshes for those children.
    addEventHandler(new TemplateEventHandler(getWidget("markdownToggle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The posted checkbox value may be absent, in which case getLabeledInputValue yields null.
        Boolean newValue = (Boolean)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("markdownToggle")).getWidgetId(), Boolean.class);
        // A posted value wins; when none is posted, the current flag is inverted. For example,
        // with the draft at false, a posted true gives true, a posted false gives false, and no
        // posted value gives true.
        AddComment_HtmlTemplateComponent.this.draftComment.setUsesMarkdown((newValue != null ? newValue : !AddComment_HtmlTemplateComponent.this.draftComment.getUsesMarkdown()));
        ((CommentPreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp")).getTemplateParameters().put("usesMarkdown", AddComment_HtmlTemplateComponent.this.draftComment.getUsesMarkdown());
        Widget.addCommandResponseSafe(((CommentPreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp")), HtmlTemplate.refresh(((CommentPreview_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("acp"))));
        // The markup help is looked up two levels down, as the "markupHelp" child of the "cs"
        // child. It is updated and refreshed only when that child is present; otherwise only the
        // preview changes.
        if (((MarkupHelp_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((CommentSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("cs"))).get("markupHelp")) != null) {
          ((MarkupHelp_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((CommentSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("cs"))).get("markupHelp")).getTemplateParameters().put("usesMarkdown", AddComment_HtmlTemplateComponent.this.draftComment.getUsesMarkdown());
          Widget.addCommandResponseSafe(((MarkupHelp_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((CommentSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("cs"))).get("markupHelp")), HtmlTemplate.refresh(((MarkupHelp_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(((CommentSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(AddComment_HtmlTemplateComponent.this).get("cs"))).get("markupHelp"))));
        }
      }
    }));
    // Server side of "methodCall_save". The text and flag come from the event parameters
    // "__param__text" and "__param__usesMarkdown", not from the handlers above. The Boolean is
    // unboxed into save's boolean parameter, so the caller must send it.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        AddComment_HtmlTemplateComponent.this.save((String)ControllerOperations.getEventParameter("__param__text", String.class), (Boolean)ControllerOperations.getEventParameter("__param__usesMarkdown", Boolean.class));
      }
    });
    // Server side of "methodCall_onUpload". The attachment menu callbacks, the clipboard
    // subscription and the AttachFileToComment upload callback emitted by renderTemplate all
    // invoke it.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onUpload")) {
      public void handle() {
        AddComment_HtmlTemplateComponent.this.onUpload();
      }
    });
    // Server side of "methodCall_draftGetter", invoked by the getter callback passed to
    // AttachFileToComment in renderTemplate; it answers with a script rather than a return value.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_draftGetter")) {
      public void handle() {
        AddComment_HtmlTemplateComponent.this.draftGetter();
      }
    });
  }

  /**
   * Fills missing parameters with defaults and builds the draft wrapper. renderTemplate later
   * unboxes "allowRegularUiUpdate", "listView" and "showSettings" without null checks, so these
   * defaults have to be set here first.
   */
  protected void onEnter() {
    // A value supplied by the caller, including an explicit true, is kept; only an absent or null
    // entry is replaced with false.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    if (getTemplateParameters().get("listView") == null) {
      getTemplateParameters().put("listView", false);
    }
    // The current user comes from the "currentUser" bean and is viewed as a UserImpl.
    // getCommentDraft is asked for that user's draft on the issue, with the flag argument false,
    // and the wrapper also keeps the issue so that later steps can read it back through getIssue.
    draftComment = new CommentWrapper(((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).getCommentDraft((Entity)getTemplateParameters().get("issue"),false, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()), (Entity)getTemplateParameters().get("issue"));
    // When the caller does not choose, settings are shown to any user who is not a guest. For
    // example, a guest gets false and a signed-in user gets true.
    if ((Boolean)getTemplateParameters().get("showSettings") == null) {
      getTemplateParameters().put("showSettings", !(((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).isGuest(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())));
    }
  }

  /**
   * Emits the whole form in document order: the outer div, then the wrapper with the textarea and
   * the "ap" child, then the Markdown checkbox, the optional reply focus script, the optional
   * attachment menu and its scripts, the "cs" child, the button footer and finally the "acp"
   * preview. Each child is created or reused under a fixed reference name as it is reached.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" request parameter when present, otherwise the full labeled name
    // of "newComment". It is set as the refresh element id, so refreshing this component replaces
    // this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newComment"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns before emitting any markup.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newComment"))));
    builderContext.append("\"");
    // Class names are appended conditionally after a fixed "add-comment ". For example, with
    // allowRegularUiUpdate false, listView true and an issue without comments, the result is
    // "add-comment  add-comment_list-no-comments"; extra spaces are harmless in a class list.
    builderContext.append(" class=\"add-comment ");
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("add-comment_ring");
    };
    builderContext.append(" ");
    // The no-comments marker needs both conditions: list view must be on and the issue must report
    // no comments; outside list view the issue is not queried.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView")) && !(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasComments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      builderContext.append("add-comment_list-no-comments");
    };
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Wrapper for the textarea and attachment panel. Its "iid" and "issueid" attributes are the
    // channel through which the emitted scripts learn which comment and issue to attach to. The
    // scripts read them when an action runs, so save can later rewrite "iid" without rerendering.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextareaWrpapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextareaWrpapper"))));
    builderContext.append("\"");
    builderContext.append(" class=\"comment-textarea-container\"");
    builderContext.append(" iid=\"");
    // "iid" holds the draft's comment entity in the string form produced by the
    // "typeConvertManager" bean; save replaces it with the same conversion of the posted comment.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((AddComment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draftComment.getComment())));
    builderContext.append("\"");
    builderContext.append(" issueid=\"");
    // "issueid" is the issue's id taken from the wrapper's issue, not from the "issue" parameter;
    // onEnter makes both refer to the same entity.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((AddComment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draftComment.getIssue(), "Issue")).getId(((AddComment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).draftComment.getIssue())));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The textarea's name goes through getParameterStringWithPostDirect, and its widget
    // "commentTextarea" is the one whose "valuechange" event reaches the handler in
    // initEventHandlers.
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentTextarea"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input comment-textarea ");
    // The extra class is added only while the draft reports attachments, which lets styling make
    // room for the attachment panel rendered right after.
    if (draftComment.hasAttachments()) {
      builderContext.append("comment-textarea_has-attachments");
    }
    builderContext.append(" username-suggest accept-wikified-image\"");
    builderContext.append(" placeholder=\"");
    // Placeholder text comes from getPlaceholderTitle and is HTML-escaped like every attribute
    // value here.
    builderContext.append(HtmlStringUtil.html(((AddComment_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPlaceholderTitle()));
    builderContext.append("\"");
    builderContext.append(">");
    // The draft text is registered as the input value for the textarea's posted name. Whatever
    // registerInputValue returns is escaped and written as the textarea body, so markup typed by
    // the user is shown as text.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(draftComment.getText()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentTextarea"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();

    // Parameters for the attachment panel: the issue, "fullList" fixed to true, the shared draft
    // wrapper and the same allowRegularUiUpdate flag. doBuildComponentTree builds an identical map
    // so both paths configure the child alike.
    Map<String,Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("fullList", true);
    childTemplateParameters.put("commentWrapper", draftComment);
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ap";
      // A child left over from the previous build under the same name is reused with fresh
      // parameters instead of being replaced. This keeps its identity, so references and refreshes
      // aimed at "ap" stay valid across rerenders.
      childTemplateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the child is created with no controller, parent or template
      // name and is not registered anywhere.
      childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // "ap" is the name onUpload uses to find this panel through getChildrenTemplateComponents.
    childTemplateComponent.setRefName("ap");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Building the child here writes its markup inside the wrapper div, directly after the
    // textarea; the following lines close that wrapper.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"markdown-checkbox-wrapper\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markdownToggle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input markdown-checkbox\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox starts from the draft's usesMarkdown. The value registerInputValue returns is
    // interpreted by InputUtil.toBoolean, and "checked" is written only when that is true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(draftComment.getUsesMarkdown()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Label for the checkbox. Its for attribute is derived from the checkbox's full labeled name,
    // so clicking the label toggles the box and fires the same "click" handler.
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markdownToggleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggleLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle")));
    builderContext.append("\">");
    // The label text is the localized "AddComment.use_Markdown" message, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AddComment.use_Markdown")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // When a non-null "replyTo" entity is passed, a script scrolls to the textarea and focuses it;
    // without one, nothing is emitted here.
    if(!(EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"), null))) {
      builderContext.appendIndent();
    builderContext.appendNewLine();
    // Text between startContentBlock and endContentBlock goes into the "__JAVASCRIPT_CONTENT__"
    // block rather than inline into the HTML.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    // Widget ids are passed through JsStringUtil.stringLiteral before being placed inside the
    // quoted JavaScript string.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextarea"))));
    builderContext.append("\", [])).scrollTo().focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    }


    // Everything up to the end of this branch, including the attachment menu, the clipboard paste
    // hook and the AttachFileToComment setup, is emitted only when canCreateAttachment allows it
    // for this issue. Without that permission the form offers no way to attach files.
    if(IssueAttachmentImpl.canCreateAttachment(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      // The menu button has "data-toggle-onclick" set to true and no click script of its own; the
      // list that follows is the menu it toggles.
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addFileMenu"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addFileMenu"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-menu-button comment-attach-btn\"");
      builderContext.append(" data-toggle-onclick=\"true\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<span class=\"comment-attach-ico font-icon icon-paper-clip2\"></span>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("image-tool.attach")));
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down_link\"></span>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-menu\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // The three menu links have no href action of their own; the script below binds each one's
      // click to an attach action type through its widget id.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFile"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFile"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File")));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadFileSecurely"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadFileSecurely"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File_Securely")));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachImageAndEdit"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachImageAndEdit"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_Image_and_Edit")));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // getOnClickAction builds one click handler per action type. On click it calls
    // attachActionsController.attach with the type, a completion callback that fires
    // "methodCall_onUpload", and the issue id and comment id read from the wrapper at that moment.
    // An empty "iid" attribute becomes null through "|| null".
    builderContext.append("var getOnClickAction = function (actionType) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("return function (e) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("attachActionsController.attach(actionType, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
      builderContext.append("\", []).getAttribute(\"issueid\"), cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
      builderContext.append("\", []).getAttribute(\"iid\") || null);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Binds the three links to UPLOAD_FILE, UPLOAD_FILE_SECURILY and PASTE_IMAGE in the order
      // they appear in the menu.
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadFile"))));
      builderContext.append("\", [])).click(getOnClickAction(AttachActionsController.UPLOAD_FILE));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadFileSecurely"))));
      builderContext.append("\", [])).click(getOnClickAction(AttachActionsController.UPLOAD_FILE_SECURILY));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("$(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "attachImageAndEdit"))));
      builderContext.append("\", [])).click(getOnClickAction(AttachActionsController.PASTE_IMAGE));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The paste hook is set up only when ClipboardUtils exists on the page. It subscribes the
    // textarea and passes three callbacks: after data arrives, one for the issue id and one for
    // the comment id.
    builderContext.append("if (ClipboardUtils) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("ClipboardUtils.getInstance().subscribeSelector($(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextarea"))));
    builderContext.append("\", [])), function (data) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // After a paste, onUpload runs on the server first so the attachment panel refreshes. When the
    // pasted data is present, its name is then inserted into the textarea, formatted for Markdown
    // when the checkbox exists and is checked.
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (data) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("AttachActionsUtils.insertImageNameToTextarea(data['name'], cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextarea"))));
    builderContext.append("\", []), cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
    builderContext.append("\", []) && cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
    builderContext.append("\", []).checked);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // While a modal dialog is visible, the issue-id callback returns undefined instead of the
    // wrapper's "issueid".
    builderContext.append("if (Webr.component.panel.Dialog.isModalVisible()) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return undefined;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
    builderContext.append("\", []).getAttribute(\"issueid\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The comment-id callback returns "iid" as it is now, so after save rewrites it, pastes go to
    // the posted comment.
    builderContext.append("return cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
    builderContext.append("\", []).getAttribute(\"iid\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // AttachFileToComment is created for the wrapper's element id with an upload callback that
    // fires "methodCall_onUpload". Its getter callback fires "methodCall_draftGetter", which
    // answers by calling doAttach on that same instance.
    builderContext.append("var commentsInput = cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (commentsInput) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.AttachFileToComment.getInstance(\"#\" + commentsInput.id, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_draftGetter")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    }


    // Parameters for the settings child: the shared draft wrapper under "wrapper" and the
    // showSettings flag onEnter defaulted. The child is reused or created like "ap" and registered
    // as "cs", the name save and the Markdown handler look up.
    Map<String,Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
    childTemplateParameters1.put("wrapper", draftComment);
    childTemplateParameters1.put("showSettings", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "cs";
      childTemplateComponent1 = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new CommentSettings_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new CommentSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("cs");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The settings markup lands after the attachment menu and before the button footer.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);

    // The footer classes depend on two flags. allowRegularUiUpdate true gives "ring-form__footer
    // form__footer_yt". False gives "buttons-footer", plus "buttons-footer_list" when listView is
    // on.
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("ring-form__footer");
    }
    builderContext.append(" ");
    if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("form__footer_yt");
    }
    builderContext.append(" ");
    if(!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("buttons-footer");
    }
    builderContext.append(" ");
    if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("listView") && !((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("buttons-footer_list");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Submit button; its title shows the presentation of the "Submit" key stroke from the
    // "keyContainer" bean.
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addComment"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("Submit").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ");
    if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("ring-btn");
    }
    builderContext.append(" ");
    if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("ring-btn_blue");
    }
    builderContext.append(" ");
    if(!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("submit-btn");
    }
    builderContext.append(" ");
    // "scrollable" is unboxed here without a default from onEnter, so the caller has to supply it.
    // Only non-scrollable forms give the submit button "add-comment__btn".
    if(!((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"))) {
      builderContext.append("add-comment__btn");
    }
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddComment.Add_Comment", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();


    // The Cancel button exists only in scrollable mode and carries "add-comment__btn" in every
    // case; its title shows the "Dismiss" key stroke.
    if(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("scrollable"))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeCommentsLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeCommentsLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("Dismiss").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ");
      if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("ring-btn");
      }
      builderContext.append(" add-comment__btn\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }


    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // The preview is seeded with the issue, markdown flag and text from the draft. These keys are
    // the ones the valuechange and click handlers overwrite before refreshing "acp", and both
    // paths must use the same names.
    Map<String,Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
    childTemplateParameters2.put("issue", draftComment.getIssue());
    childTemplateParameters2.put("usesMarkdown", draftComment.getUsesMarkdown());
    childTemplateParameters2.put("commentText", draftComment.getText());
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "acp";
      childTemplateComponent2 = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new CommentPreview_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new CommentPreview_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("acp");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // The preview is built last, inside the outer div; the closing tag follows after the indent is
    // reduced.
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Registers the same three children as renderTemplate, in the same order and with identical
   * parameter maps, but calls buildComponentTree instead of emitting markup. This lets lookups by
   * "ap", "cs" and "acp" resolve on this path as well. Unlike renderTemplate, it does not call
   * setRefName, and with no current component it uses the single-map constructors.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String,Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("fullList", true);
    childTemplateParameters.put("commentWrapper", draftComment);
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ap";
      childTemplateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
      // A reused child keeps its identity and only receives the new parameters; a new one is
      // created with this component as parent.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration happens under the child's template name and only when a current component
      // exists; detached children are built but not attached.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recursion into the child builds its own subtree before the next sibling is handled, so "cs"
    // sees "ap" already registered.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String,Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
    childTemplateParameters1.put("wrapper", draftComment);
    childTemplateParameters1.put("showSettings", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showSettings"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "cs";
      childTemplateComponent1 = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new CommentSettings_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new CommentSettings_HtmlTemplateComponent(childTemplateParameters1);
    }
    // "cs" is built fully before "acp", keeping the same child order as renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String,Object> childTemplateParameters2 = TemplateComponent.newParamsMap();
    childTemplateParameters2.put("issue", draftComment.getIssue());
    childTemplateParameters2.put("usesMarkdown", draftComment.getUsesMarkdown());
    childTemplateParameters2.put("commentText", draftComment.getText());
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "acp";
      childTemplateComponent2 = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new CommentPreview_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new CommentPreview_HtmlTemplateComponent(childTemplateParameters2);
    }
    // The preview subtree is built last, matching its position in the rendered markup.
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * Delegates to the "attachTemplates" bean. It passes the component held in the
   * "attachActionsTemplate" parameter, the file action, the issue and the wrapper returned by
   * draftComment.reattach(). When that bean calls back with an entity, onUpload refreshes the
   * attachment panel.
   */
  public void attach(FileAction action) {
    ((AttachTemplates)ServiceLocator.getBean("attachTemplates")).attach((TemplateComponent)this.getTemplateParameters().get("attachActionsTemplate"), action, (Entity)this.getTemplateParameters().get("issue"), this.draftComment.reattach(), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity entity) {
        AddComment_HtmlTemplateComponent.this.onUpload();
      }
    });
  }

  /**
   * Posts the draft. It checks the create-comment permission first, then writes the posted text
   * and flag, reports the draft and clears its groups and users. It flushes the session, resets
   * and refreshes the settings child, optionally shows a confirmation, and finally sends a script
   * that resets the browser-side form.
   */
  public void save(final String text, final boolean usesMarkdown) {
    ((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean,Entity>() {
      public Boolean invoke(Entity it) {
        // The predicate grants access when the user holds CREATE_COMMENT in the project of the
        // issue from this component's "issue" parameter. The localized denial message is passed
        // along with it.
        return ((UserImpl)DnqUtils.getPersistentClassInstance(it, "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)AddComment_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).getProject(((Entity)AddComment_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))), it);
      }
    }, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AddComment_TemplateController.You_have_no_access_rights_to_add_comments_in_this_project"), ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
    // The draft is changed only after checkAccess returns. Values come from the event parameters,
    // overriding anything the valuechange and click handlers stored earlier.
    draftComment.setText(text);
    draftComment.setUsesMarkdown(usesMarkdown);
    draftComment.report();
    // After report, the visibility groups and users are replaced with an empty query, so the next
    // draft starts with no restriction chosen.
    draftComment.setGroupsAndUsers(QueryOperations.empty("Entity"));
    // Flushing the transient session writes the posted comment before its stored properties are
    // read into the response script.
    DnqUtils.getCurrentTransientSession().flush();
    ((CommentSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cs")).reset();
    Widget.addCommandResponseSafe(((CommentSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cs")), HtmlTemplate.refresh(((CommentSettings_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cs"))));
    // The confirmation message is shown only in scrollable mode; "scrollable" must be set, as in
    // renderTemplate.
    if (((Boolean)getTemplateParameters().get("scrollable"))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AddComment_TemplateController.Your_comment_has_been_posted")));
    }
    // Captured after report and flush so the script below describes the comment just posted; final
    // because the anonymous builder reads it.
    final Entity updatedComment = draftComment.getComment();
    // The eval script resets the form without a rerender. It clears the textarea, sets the
    // checkbox from the stored flag and points "iid" at the posted comment. It also removes
    // "disabled" from the submit button.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextarea"))));
        builderContext.append("\", []).value = \"\";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("var markdownToggle = cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "markdownToggle"))));
        builderContext.append("\", []);");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("if (markdownToggle) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("markdownToggle.checked = ");
        // The stored "usesMarkdown" property is read from the entity and written as a JavaScript
        // true or false literal.
        builderContext.append(Boolean.toString(((boolean)(PrimitiveAssociationSemantics.get(updatedComment, "usesMarkdown", Boolean.class, null)))));
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
        builderContext.append("\", []).setAttribute(\"iid\", \"");
        // The new "iid" uses the same typeConvertManager conversion as the initial render, so the
        // attach scripts read a value in the form they already expect.
        builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(updatedComment)));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addComment"))));
        builderContext.append("\", [])).removeAttr(\"disabled\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Re-establishes the draft through reattach and queues a refresh of the "ap" panel only.
   * Uploads, pastes and attach callbacks all end here, so new attachments appear without redrawing
   * the form.
   */
  private void onUpload() {
    draftComment.reattach();
    Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ap")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ap"))));
  }

  /**
   * Answers the browser's draft getter with an eval script. The script calls doAttach on the
   * AttachFileToComment instance bound to the wrapper, passing the string form of the comment from
   * draftComment.reattach(). reattach runs while the script text is being built.
   */
  private void draftGetter() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("charisma.smartui.AttachFileToComment.getInstance(\"#\" + cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commentTextareaWrpapper"))));
        builderContext.append("\", []).id).doAttach(\"");
        builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(draftComment.reattach().getComment())));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Placeholder for the textarea: the localized "AddComment.@mention_people" message, which
   * renderTemplate escapes before writing.
   */
  private String getPlaceholderTitle() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AddComment.@mention_people");
  }
}
