/*
 * Renders an in-place editor for an issue comment and saves or discards the edits. onEnter loads
 * the comment entity's text and Markdown flag into fields. renderTemplate writes a textarea and a
 * checkbox bound to those fields, a settings child "cs", Save and Cancel buttons, a preview child
 * "cp", and a script that focuses the textarea. Event handlers push text and Markdown changes into
 * the preview and markup-help children and refresh them. submit writes the fields back to the
 * entity, flushes the session and asks the parent to leave edit mode; cancel only leaves edit
 * mode.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The comment entity comes in through the "comment" template parameter, and the optional
 * "allowRegularUiUpdate" flag switches the CSS classes of the container, footer and buttons.
 */
public class EditCommentContent_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Built in onEnter from the comment entity and its issue. renderTemplate and
   * doBuildComponentTree dereference it, so it must be set before either runs. It is handed to the
   * "cs" child and supplies the issue for the "cp" child.
   */
  private CommentWrapper wrapper;
  /**
   * Working copy of the comment text. It is loaded from the entity's "text" blob in onEnter and
   * overwritten by the textarea's value populator. Only submit writes it back to the entity.
   */
  private String commentText;
  /**
   * Working copy of the entity's "usesMarkdown" flag. It is loaded in onEnter, overwritten by the
   * checkbox's value populator and persisted only by submit.
   */
  private boolean usesMarkdown;

  /**
   * A child of another template component: there is no action controller, and the caller supplies
   * the name and parameters.
   */
  public EditCommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_0, String templateName_1, Map<String, Object> templateParameters_2) {
    super(null, parentTemplateComponent_0, templateName_1, templateParameters_2);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_0, String templateName_1) {
    super(null, parentTemplateComponent_0, templateName_1);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateActionController templateActionController_0, String templateName_1, Map<String, Object> templateParameters_2) {
    super(templateActionController_0, null, templateName_1, templateParameters_2);
  }

  public EditCommentContent_HtmlTemplateComponent(TemplateActionController templateActionController_0, TemplateComponent parentTemplateComponent_1, String templateName_2, Map<String, Object> templateParameters_3) {
    super(templateActionController_0, parentTemplateComponent_1, templateName_2, templateParameters_3);
  }

  /**
   * Standalone instance with no controller and no parent, registered under the template name
   * "EditCommentContent".
   */
  public EditCommentContent_HtmlTemplateComponent(Map<String, Object> templateParameters_0) {
    super(null, null, "EditCommentContent", templateParameters_0);
  }

  public EditCommentContent_HtmlTemplateComponent() {
    super(null, null, "EditCommentContent");
  }

  /**
   * Links the widgets rendered in renderTemplate, looked up by the same labels, to actions. Each
   * handler captures the enclosing instance, so it reads the fields as they are when the event
   * fires.
   */
  protected void initEventHandlers() {
    // The Save button's click runs submit. That persists the edits and then calls the parent's
    // toggleEdit.
    addEventHandler(new TemplateEventHandler(getWidget("submitButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        submit();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancelButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        cancel();
      }
    }));
    // A textarea change forwards the current commentText to the preview child's parameters and
    // queues a refresh of that child, so the preview follows typing without re-rendering the whole
    // editor. It relies on the textarea populator having already stored the new text in
    // commentText.
    addEventHandler(new TemplateEventHandler(getWidget("textEditArea").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp")).getTemplateParameters().put("commentText", commentText);
        // The child is looked up under "cp", the name renderTemplate uses both as its template
        // name and as its ref name. If that name changes in one place, this lookup breaks.
        Widget.addCommandResponseSafe(((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp")), HtmlTemplate.refresh(((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp"))));
      }
    }));
    // Toggling Markdown updates two children: the preview "cp" and the "markupHelp" component
    // nested inside the settings child "cs". Each receives the new usesMarkdown value and is
    // refreshed separately.
    addEventHandler(new TemplateEventHandler(getWidget("markdownToggle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp")).getTemplateParameters().put("usesMarkdown", usesMarkdown);
        Widget.addCommandResponseSafe(((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp")), HtmlTemplate.refresh(((CommentPreview_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cp"))));
        ((MarkupHelp_HtmlTemplateComponent) getChildrenTemplateComponents(((CommentSettings_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cs"))).get("markupHelp")).getTemplateParameters().put("usesMarkdown", usesMarkdown);
        // markupHelp is reached through the children of "cs", so this assumes CommentSettings
        // registers a child under that name.
        Widget.addCommandResponseSafe(((MarkupHelp_HtmlTemplateComponent) getChildrenTemplateComponents(((CommentSettings_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cs"))).get("markupHelp")), HtmlTemplate.refresh(((MarkupHelp_HtmlTemplateComponent) getChildrenTemplateComponents(((CommentSettings_HtmlTemplateComponent) getChildrenTemplateComponents(EditCommentContent_HtmlTemplateComponent.this).get("cs"))).get("markupHelp"))));
      }
    }));
    // These two handlers let submit and cancel be fired through named event paths
    // ("methodCall_submit", "methodCall_cancel") as well as through button clicks.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        EditCommentContent_HtmlTemplateComponent.this.submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditCommentContent_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Runs before the template is built and fills the three fields from the "comment" entity
   * parameter.
   */
  protected void onEnter() {
    // When the parameter is absent it defaults to false. Every later (Boolean) cast of
    // "allowRegularUiUpdate" in renderTemplate is unboxed inside an if, so a missing entry would
    // otherwise throw.
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // The issue is resolved through the persistent "IssueComment" class rather than read directly
    // from the entity, and both are kept in the wrapper.
    wrapper = new CommentWrapper(((Entity) getTemplateParameters().get("comment")), ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("comment")), "IssueComment")).getIssue(((Entity) getTemplateParameters().get("comment"))));
    // The comment text is stored as a blob, so it is read as a string rather than as a plain
    // property.
    commentText = PrimitiveAssociationSemantics.getBlobAsString((Entity) getTemplateParameters().get("comment"), "text");
    // Reads the stored flag with a null default. The result is unboxed into the primitive field.
    usesMarkdown = (Boolean) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("comment"), "usesMarkdown", Boolean.class, null);
  }

  /**
   * Emits the editor markup in this order: the outer container div, the textarea, the Markdown
   * checkbox and label, the "cs" child, the footer with Save and Cancel, the "cp" child, and a
   * script block. The indent increases and decreases balance, so every element opened here is also
   * closed here.
   */
  protected void renderTemplate(Map<String, Object> rootMap_0, TBuilderContext builderContext_1) {
    // The element id comes from the "id" request parameter, with the full labeled name of
    // "commentTextEditor" as the default. It is registered as the refresh element, so refreshing
    // this component targets this div.
    String id_0 = ParameterUtil.<String>getParameterString("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("commentTextEditor"));
    setRefreshElementId(id_0);
    // If tryRenderHidden reports that it handled the component, nothing else is written.
    if (tryRenderHidden(rootMap_0, builderContext_1, id_0)) {
      return;
    }
    builderContext_1.appendIndent();
    builderContext_1.append("<div");
    builderContext_1.append(" cn=\"");
    builderContext_1.append(builderContext_1.getCurrentTemplateComponent().getRefPath("commentTextEditor"));
    builderContext_1.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext_1);
    builderContext_1.append(" id=\"");
    builderContext_1.append(HtmlStringUtil.html(builderContext_1.checkId("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("commentTextEditor"))));
    builderContext_1.append("\"");
    builderContext_1.append(" class=\"add-comment edit-comment ");
    // With allowRegularUiUpdate true, the container's class becomes "add-comment edit-comment
    // edit-comment_normal-align". With false, the trailing extra class is omitted.
    if (((Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext_1.append("edit-comment_normal-align");
    }
    builderContext_1.append("\"");
    builderContext_1.append(">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<div class=\"comment-textarea-container\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<textarea");
    builderContext_1.append(" name=\"");
    // The form field name is derived from the "textEditArea" label. It has to match the label the
    // bound value below reads back from the posted parameters.
    builderContext_1.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPostDirect(builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"))));
    builderContext_1.append("\"");
    builderContext_1.append(" cn=\"");
    builderContext_1.append(builderContext_1.getCurrentTemplateComponent().getRefPath("textEditArea"));
    builderContext_1.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext_1);
    builderContext_1.append(" id=\"");
    builderContext_1.append(HtmlStringUtil.html(builderContext_1.checkId("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"))));
    builderContext_1.append("\"");
    builderContext_1.append(" cols=\"");
    builderContext_1.append(HtmlStringUtil.html(30));
    builderContext_1.append("\"");
    builderContext_1.append(" rows=\"");
    builderContext_1.append(HtmlStringUtil.html(10));
    builderContext_1.append("\"");
    builderContext_1.append(" class=\"jt-input ring-input comment-textarea username-suggest accept-wikified-image\"");
    builderContext_1.append(">");
    // registerInputValue binds commentText to the posted "textEditArea" parameter and returns the
    // value to show. The value is HTML-escaped, so comment text that contains markup appears as
    // literal text inside the textarea.
    builderContext_1.append(HtmlStringUtil.html(builderContext_1.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(commentText, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext_2) {
        BoundValue<String> __bv = (BoundValue<String>) _bv;
        // When the form posts, the submitted string replaces commentText. Both the valuechange
        // handler and submit read this updated field.
        commentText = (String) __bv.getParameterValue(String.class);
      }
    }), ParameterUtil.<String>getParameterStringWithPost(builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("textEditArea"), true), false)));
    builderContext_1.append("</textarea>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    builderContext_1.appendIndent();
    builderContext_1.append("<div");
    builderContext_1.append(" class=\"markdown-checkbox-wrapper\"");
    builderContext_1.append(">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<input");
    builderContext_1.append(" name=\"");
    builderContext_1.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPostDirect(builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"))));
    builderContext_1.append("\"");
    builderContext_1.append(" cn=\"");
    builderContext_1.append(builderContext_1.getCurrentTemplateComponent().getRefPath("markdownToggle"));
    builderContext_1.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext_1);
    builderContext_1.append(" id=\"");
    builderContext_1.append(HtmlStringUtil.html(builderContext_1.checkId("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"))));
    builderContext_1.append("\"");
    builderContext_1.append(" class=\"jt-input markdown-checkbox\"");
    builderContext_1.append(" type=\"checkbox\"");
    // The checkbox gets checked="checked" only when InputUtil.toBoolean turns the registered value
    // true. The registered value is the posted value if there is one, and usesMarkdown otherwise.
    if (InputUtil.toBoolean(builderContext_1.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create(usesMarkdown, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext_2) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
        // The posted value is read as a primitive boolean and stored back into usesMarkdown for
        // the markdownToggle handler and for submit.
        usesMarkdown = (Boolean) __bv.getParameterValue(boolean.class);
      }
    }), ParameterUtil.<Boolean>getParameterStringWithPost(builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle"), true), false))) {
      builderContext_1.append(" checked=\"checked\"");
    }
    builderContext_1.append("/>");
    builderContext_1.appendNewLine();
    builderContext_1.appendIndent();
    builderContext_1.append("<label");
    builderContext_1.append(" cn=\"");
    builderContext_1.append(builderContext_1.getCurrentTemplateComponent().getRefPath("markdownToggleLabel"));
    builderContext_1.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext_1);
    builderContext_1.append(" id=\"");
    builderContext_1.append(HtmlStringUtil.html(builderContext_1.checkId("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggleLabel"))));
    builderContext_1.append("\"");
    builderContext_1.append(" for=\"");
    // The label's for attribute resolves to the same "id" parameter lookup as the checkbox's
    // labeled name, so clicking the label toggles the checkbox.
    builderContext_1.append(ParameterUtil.<String>getParameterString("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("markdownToggle")));
    builderContext_1.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditCommentContent.use_Markdown", builderContext_1);
    builderContext_1.append("</label>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    // The settings child receives the wrapper, always has showSettings set to true, and inherits
    // this component's allowRegularUiUpdate flag.
    Map<String, Object> childTemplateParameters_0 = TemplateComponent.newParamsMap();
    childTemplateParameters_0.put("wrapper", wrapper);
    childTemplateParameters_0.put("showSettings", true);
    childTemplateParameters_0.put("allowRegularUiUpdate", (Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent_1 = builderContext_1.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_2;
    if (currentTemplateComponent_1 != null) {
      String childTemplateName_1 = "cs";
      // A child named "cs" from an earlier render is reused, and only its parameters are replaced,
      // so it keeps its own state across refreshes. A new component is created only when none
      // exists.
      childTemplateComponent_2 = builderContext_1.getOldChildTemplateComponent(childTemplateName_1);
      if (childTemplateComponent_2 == null) {
        childTemplateComponent_2 = new CommentSettings_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_0);
      } else {
        childTemplateComponent_2.setTemplateParameters(childTemplateParameters_0);
      }
    } else {
      // Without a current component, the child is built detached, with no controller, parent or
      // name.
      childTemplateComponent_2 = new CommentSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters_0);
    }
    // The ref name "cs" is the key the markdownToggle handler uses to reach the nested markupHelp
    // component.
    childTemplateComponent_2.setRefName("cs");
    TemplateComponent currentTemplateComponent_2 = builderContext_1.getCurrentTemplateComponent();
    if (currentTemplateComponent_2 != null) {
      // Registering the child under its template name is what lets
      // getChildrenTemplateComponents(...).get("cs") find it later.
      currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_2.getTemplateName(), childTemplateComponent_2);
    }
    // The child is rendered inline here, so its markup sits between the Markdown checkbox and the
    // button footer.
    TemplateComponent.buildTemplateComponent(childTemplateComponent_2, builderContext_1);
    builderContext_1.appendIndent();
    // The class list depends on the flag. True gives "ring-form__footer form__footer_yt " and
    // false gives "  buttons-footer". The fixed spaces always separate the parts.
    builderContext_1.append("<div class=\"");
    if (((Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext_1.append("ring-form__footer");
    }
    builderContext_1.append(" ");
    if (((Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext_1.append("form__footer_yt");
    }
    builderContext_1.append(" ");
    if (!((Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext_1.append("buttons-footer");
    }
    builderContext_1.append("\">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("<button");
    builderContext_1.append(" cn=\"");
    builderContext_1.append(builderContext_1.getCurrentTemplateComponent().getRefPath("submitButton"));
    builderContext_1.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext_1);
    builderContext_1.append(" id=\"");
    builderContext_1.append(HtmlStringUtil.html(builderContext_1.checkId("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("submitButton"))));
    builderContext_1.append("\"");
    builderContext_1.append(" class=\"jt-button ");
    // The Save button gets "ring-btn ring-btn_blue" when the flag is true, and "submit-btn" when
    // it is false. Cancel follows the same pattern with "ring-btn" or "btn".
    if (((Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext_1.append("ring-btn");
    }
    builderContext_1.append(" ");
    if (((Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext_1.append("ring-btn_blue");
    }
    builderContext_1.append(" ");
    if (!((Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext_1.append("submit-btn");
    }
    builderContext_1.append("\"");
    builderContext_1.append(">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    // Button captions come from the "localizer" bean and are HTML-escaped before output.
    builderContext_1.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("image-tool.save")));
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</button>");
    builderContext_1.appendNewLine();
    builderContext_1.appendIndent();
    builderContext_1.append("<button");
    builderContext_1.append(" cn=\"");
    builderContext_1.append(builderContext_1.getCurrentTemplateComponent().getRefPath("cancelButton"));
    builderContext_1.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext_1);
    builderContext_1.append(" id=\"");
    builderContext_1.append(HtmlStringUtil.html(builderContext_1.checkId("id", builderContext_1.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
    builderContext_1.append("\"");
    builderContext_1.append(" class=\"jt-button ");
    if (((Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext_1.append("ring-btn");
    }
    builderContext_1.append(" ");
    if (!((Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext_1.append("btn");
    }
    builderContext_1.append("\"");
    builderContext_1.append(">");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</button>");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
    Map<String, Object> childTemplateParameters_1 = TemplateComponent.newParamsMap();
    // The preview child is given the issue, the Markdown flag and the text as they are at render
    // time. The textarea and toggle handlers later overwrite the same "commentText" and
    // "usesMarkdown" keys on this child's parameter map.
    childTemplateParameters_1.put("issue", ((EditCommentContent_HtmlTemplateComponent) builderContext_1.getCurrentTemplateComponent()).wrapper.getIssue());
    childTemplateParameters_1.put("usesMarkdown", ((EditCommentContent_HtmlTemplateComponent) builderContext_1.getCurrentTemplateComponent()).usesMarkdown);
    childTemplateParameters_1.put("commentText", ((EditCommentContent_HtmlTemplateComponent) builderContext_1.getCurrentTemplateComponent()).commentText);
    TemplateComponent currentTemplateComponent_4 = builderContext_1.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_5;
    if (currentTemplateComponent_4 != null) {
      String childTemplateName_2 = "cp";
      // Same reuse rule as for "cs": an existing "cp" keeps its instance and only its parameters
      // change.
      childTemplateComponent_5 = builderContext_1.getOldChildTemplateComponent(childTemplateName_2);
      if (childTemplateComponent_5 == null) {
        childTemplateComponent_5 = new CommentPreview_HtmlTemplateComponent(currentTemplateComponent_4, childTemplateName_2, childTemplateParameters_1);
      } else {
        childTemplateComponent_5.setTemplateParameters(childTemplateParameters_1);
      }
    } else {
      childTemplateComponent_5 = new CommentPreview_HtmlTemplateComponent(null, null, null, childTemplateParameters_1);
    }
    childTemplateComponent_5.setRefName("cp");
    TemplateComponent currentTemplateComponent_5 = builderContext_1.getCurrentTemplateComponent();
    if (currentTemplateComponent_5 != null) {
      currentTemplateComponent_5.addChildTemplateComponent(childTemplateComponent_5.getTemplateName(), childTemplateComponent_5);
    }
    // The preview is rendered after the footer, so it appears below the Save and Cancel buttons.
    TemplateComponent.buildTemplateComponent(childTemplateComponent_5, builderContext_1);
    builderContext_1.appendIndent();
    builderContext_1.appendNewLine();
    // focus the text area shortly after the editor is shown
    builderContext_1.startContentBlock("__JAVASCRIPT_CONTENT__");
    // The lines up to endContentBlock go into the "__JAVASCRIPT_CONTENT__" block rather than into
    // the inline markup.
    builderContext_1.appendIndent();
    builderContext_1.append("window.setTimeout(function () {");
    builderContext_1.appendNewLine();
    builderContext_1.increaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("cr.findGlobal(\"");
    // The textarea's widget id is escaped as a JavaScript string literal, so any quotes or
    // backslashes in it cannot break the generated script.
    builderContext_1.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext_1.getCurrentTemplateComponent(), "textEditArea"))));
    builderContext_1.append("\", []).focus();");
    builderContext_1.appendNewLine();
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    // The 10 ms timeout defers the focus call until after the current script finishes.
    builderContext_1.append("}, 10);");
    builderContext_1.appendNewLine();
    builderContext_1.endContentBlock();
    // This closes the outer container div opened at the top, and the matching decreaseIndent
    // restores the caller's indent level.
    builderContext_1.decreaseIndent();
    builderContext_1.appendIndent();
    builderContext_1.append("</div>");
    builderContext_1.appendNewLine();
  }

  /**
   * Builds the same two children, "cs" then "cp", with the same parameters as renderTemplate. It
   * calls buildComponentTree instead of buildTemplateComponent, so the children exist for lookups
   * and event handling but no markup is written.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap_0, TBuilderContext builderContext_1) {
    Map<String, Object> childTemplateParameters_0 = TemplateComponent.newParamsMap();
    childTemplateParameters_0.put("wrapper", wrapper);
    childTemplateParameters_0.put("showSettings", true);
    childTemplateParameters_0.put("allowRegularUiUpdate", (Boolean) builderContext_1.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent_0 = builderContext_1.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_1;
    if (currentTemplateComponent_0 != null) {
      String childTemplateName_0 = "cs";
      childTemplateComponent_1 = builderContext_1.getOldChildTemplateComponent(childTemplateName_0);
      if (childTemplateComponent_1 != null) {
        childTemplateComponent_1.setTemplateParameters(childTemplateParameters_0);
      } else {
        childTemplateComponent_1 = new CommentSettings_HtmlTemplateComponent(currentTemplateComponent_0, childTemplateName_0, childTemplateParameters_0);
      }
      // The child is registered under its template name, here "cs", which is the key the event
      // handlers look it up by.
      currentTemplateComponent_0.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
    } else {
      childTemplateComponent_1 = new CommentSettings_HtmlTemplateComponent(childTemplateParameters_0);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext_1);
    Map<String, Object> childTemplateParameters_1 = TemplateComponent.newParamsMap();
    // Like renderTemplate, this reads wrapper through the current component cast to this class, so
    // it requires onEnter to have set wrapper already.
    childTemplateParameters_1.put("issue", ((EditCommentContent_HtmlTemplateComponent) builderContext_1.getCurrentTemplateComponent()).wrapper.getIssue());
    childTemplateParameters_1.put("usesMarkdown", ((EditCommentContent_HtmlTemplateComponent) builderContext_1.getCurrentTemplateComponent()).usesMarkdown);
    childTemplateParameters_1.put("commentText", ((EditCommentContent_HtmlTemplateComponent) builderContext_1.getCurrentTemplateComponent()).commentText);
    TemplateComponent currentTemplateComponent_2 = builderContext_1.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_3;
    if (currentTemplateComponent_2 != null) {
      String childTemplateName_1 = "cp";
      childTemplateComponent_3 = builderContext_1.getOldChildTemplateComponent(childTemplateName_1);
      if (childTemplateComponent_3 != null) {
        childTemplateComponent_3.setTemplateParameters(childTemplateParameters_1);
      } else {
        childTemplateComponent_3 = new CommentPreview_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_1, childTemplateParameters_1);
      }
      currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent_3.getTemplateName(), childTemplateComponent_3);
    } else {
      childTemplateComponent_3 = new CommentPreview_HtmlTemplateComponent(childTemplateParameters_1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_3, builderContext_1);
  }

  /**
   * Order matters: both properties are written to the entity, the session is flushed, and only
   * then does the parent leave edit mode. The parent must be a CommentText_HtmlTemplateComponent,
   * or the cast throws a ClassCastException before toggleEdit runs.
   */
  private void submit() {
    // The text goes through setBlobWithFixedNewlines rather than a plain blob setter, which keeps
    // it consistent with how onEnter reads it back as a blob string.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines((Entity) getTemplateParameters().get("comment"), "text", commentText);
    PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("comment"), "usesMarkdown", Boolean.valueOf(usesMarkdown), Boolean.class);
    // Flushing the current transient session pushes the changed properties out before the parent
    // switches back to displaying the comment.
    DnqUtils.getCurrentTransientSession().flush();
    ((CommentText_HtmlTemplateComponent) getParentTemplateComponent()).toggleEdit();
  }

  /**
   * Leaves edit mode without writing commentText or usesMarkdown, so the entity keeps its earlier
   * values. The local edits are lost with this component. The method is public and is also
   * reachable through the "methodCall_cancel" event path.
   */
  public void cancel() {
    ((CommentText_HtmlTemplateComponent) getParentTemplateComponent()).toggleEdit();
  }
}
