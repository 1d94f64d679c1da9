/*
 * Renders and drives a modal dialog for editing an issue attachment: renaming it, changing who may
 * see it, or deleting it. A caller opens it with showDlg, which checks access, stores the issue,
 * attachment and save callback in fields, and queues refresh, load, show and focus responses;
 * rendering then reads those fields to build the markup. renderTemplate writes the HTML and, for
 * non-guests, embeds an AttachmentVisibility child named "visibility", while doBuildComponentTree
 * builds the same child without writing output. Browser events go to update, cancel and remove,
 * and each of these ends by hiding the dialog if it acts; update also reads the visibility child's
 * selections and finally calls the stored callback.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UpdateAttachmentDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback supplied by showDlg and run by update with the attachment after its new name and
   * visibility are stored; it is null until showDlg has run, so update must not be reached before
   * that.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Issue that owns the attachment; it is passed to the visibility child and used by remove when
   * no "commentWrapper" template parameter is present.
   */
  private Entity issue;
  /**
   * Attachment being edited; only showDlg assigns it, and the render, update, cancel path and
   * remove all read it.
   */
  private Entity attachment;
  public UpdateAttachmentDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public UpdateAttachmentDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public UpdateAttachmentDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public UpdateAttachmentDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * With no name given, the template name defaults to "UpdateAttachmentDialog", the same prefix
   * used by the dialog's localized message keys.
   */
  public UpdateAttachmentDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UpdateAttachmentDialog", templateParameters);
  }
  public UpdateAttachmentDialog_HtmlTemplateComponent() {
    super(null, null, "UpdateAttachmentDialog");
  }
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("updateFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.update();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_update")) {
      public void handle() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.update();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_remove")) {
      public void handle() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.remove();
      }
    });
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an "id" request parameter, falling back to the component's full
    // labeled name for "updateAttachmentDlg"; it is also recorded as the refresh target so a later
    // refresh replaces this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateAttachmentDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the component, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The same pattern repeats for each named element below: its ref path goes in cn, the template
    // parameter attributes follow, and the id is checked by the builder and HTML-escaped.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateAttachmentDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateAttachmentDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent is paired with a decreaseIndent at the matching closing tag; these calls
    // only shape the output's indentation.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append("></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeUpdateAttachmentDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeUpdateAttachmentDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // localizedMsgForTemplateContent writes the localized title straight into the builder instead
    // of returning a string.
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("UpdateAttachmentDialog.Edit_Attachment", builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Guests get no visibility child, so for them update finds no "visibility" component and
    // stores nothing; this condition matches the one in doBuildComponentTree so the built tree and
    // the markup agree.
    if (!(ServiceLocator.<CurrentUserProvider>getBean("currentUser").isGuest())) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("attachment", attachment);
      childTemplateParameters.put("issue", issue);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "visibility";
        // A "visibility" child kept from the previous render is reused and only its parameters are
        // replaced; a new instance is created only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AttachmentVisibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is built with no parent or controller and is not
        // registered as a child below.
        childTemplateComponent = new AttachmentVisibility_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("visibility");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name "visibility", the key that showDlg and
        // update use to look it up in the children map.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute points at the newName input, resolved like that input's id: an
    // "id" parameter with the input's full labeled name as fallback.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName")));
    builderContext.append("\"");
    builderContext.append(">");
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("UpdateAttachmentDialog.New_Name", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input's name is its full labeled input name; update later reads the posted value back
    // through the "newName" widget id.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // The attachment's current base name and any posted newName value are handed to
    // registerInputValue, and its result, HTML-escaped, becomes the field's value.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).getBaseName(attachment)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName"), true), false)));
    builderContext.append("\"");
    builderContext.append("/>");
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
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteFile"))));
    builderContext.append("\"");
    // The Delete button is rendered disabled when the current user lacks DELETE access to the
    // attachment; remove repeats the same check, so an event sent anyway still deletes nothing.
    if (!(ServiceLocator.<IssueAttachmentSecurityService>getBean("issueAttachmentSecurityService").checkAccess(attachment, Operation.DELETE))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-button ring-btn ring-btn_danger yt-btn_right\"");
    builderContext.append(" name=\"");
    // The button's name attribute carries the attachment's "name" property, escaped for HTML.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
    builderContext.append("\"");
    builderContext.append(">");
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("UpdateAttachmentDialog.Delete_File", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateFile"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("UpdateAttachmentDialog.Update", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelUpdFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelUpdFile"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    // Unlike the other labels, the Cancel text is the shared "General.Cancel" message, fetched as
    // a string and escaped before being appended.
    builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("General.Cancel")));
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the same component tree as renderTemplate without producing markup: for non-guests it
   * reuses or creates the "visibility" child and registers it under the current component. Without
   * a current component it uses the parameters-only constructor and does not register the child.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(ServiceLocator.<CurrentUserProvider>getBean("currentUser").isGuest())) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("attachment", attachment);
      childTemplateParameters.put("issue", issue);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "visibility";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AttachmentVisibility_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AttachmentVisibility_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  /**
   * Opens the dialog for one attachment. Access is asserted before any field is assigned, and the
   * fields are set before the refresh and load responses are queued, because the re-render reads
   * them.
   */
  public void showDlg(Entity issue, Entity attachment, _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    assertUpdateAccess(attachment);
    this.attachment = attachment;
    this.issue = issue;
    this.onSave = onSave;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // Separately from the content refresh, the outer dialog widget is made visible.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), true));
    // If a "visibility" child is already registered, it is reset; when the lookup returns null the
    // step is skipped.
    if (((AttachmentVisibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("visibility")) != null) {
      ((AttachmentVisibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("visibility")).reset();
    }
    // Appends client script that finds the newName input by its widget id, focuses it and then
    // selects its text, so typing replaces the old name at once.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newName"))));
        builderContext.append("\", [])).focus();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newName"))));
        builderContext.append("\", [])).select();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
  /**
   * Saves the dialog. Access is asserted on every call, then the typed name is trimmed and
   * rejected with a highlighted message on the field if it is empty or contains a slash or
   * backslash. For example "  notes.txt " is saved as "notes.txt", "   " trims to "" and is
   * reported as required, and "a/b.txt" is refused.
   */
  public void update() {
    assertUpdateAccess(attachment);
    // The posted newName value is read by widget id and trimmed; a null value stays null, and the
    // check below treats it as empty.
    String value = trim_9z8i7q_a0a1a4(ControllerOperations.<String>getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("newName")).getWidgetId(), String.class));
    if (value == null || value.length() == 0) {
      // The error is shown by highlighting the newName field with a localized message, and the
      // method returns before anything is stored.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("newName")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("newName")).getWidgetId(), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("UpdateAttachmentDialog_TemplateController.Name_is_required"), true, true));
      return;
    }
    // Both "/" and "\" are refused, whatever the platform.
    if (value.contains("/") || value.contains("\\")) {
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("newName")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("newName")).getWidgetId(), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("UpdateAttachmentDialog_TemplateController.Name_can_t_contain_symbols_/_or"), true, true));
      return;
    }
    AttachmentVisibility_HtmlTemplateComponent visibility = (AttachmentVisibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("visibility");
    // Saving depends on the visibility child: when it is absent, as for guests, neither name nor
    // visibility is stored, the dialog stays open, and onSave is not called.
    if (visibility != null) {
      // Permitted groups and users are stored before the new base name, and both happen only after
      // validation, so a rejected name leaves the attachment's permissions unchanged as well.
      Iterable<Entity> groups = visibility.getUserGroups();
      Iterable<Entity> users = visibility.getUsers();
      ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).setPermitted(groups, users, attachment);
      ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).setBaseName(value, attachment);
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), false));
      // The callback runs last, after the hide response is queued, and receives the attachment
      // entity that was just modified.
      onSave.invoke(attachment);
    }
  }
  /**
   * Drops the edits by reverting the whole current transient session, not only this dialog's
   * changes, then hides the dialog.
   */
  public void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), false));
  }
  /**
   * Passes the current user's checkAccess a predicate that asks the attachment security service
   * whether that user has DELETE on this attachment, together with the localized "can't update"
   * message; showDlg and update both call it before doing anything else.
   */
  private void assertUpdateAccess(final Entity attachment) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity it) {
        return ServiceLocator.<IssueAttachmentSecurityService>getBean("issueAttachmentSecurityService").checkAccess(attachment, Operation.DELETE, it);
      }
    }, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Errors.You_can_t_update_this_attachment"), ServiceLocator.<CurrentUserProvider>getBean("currentUser").get());
  }
  /**
   * Deletes only when the current user has DELETE access and otherwise returns without queuing any
   * response. When a "commentWrapper" template parameter is present, the removal goes through it;
   * otherwise the issue removes the attachment directly.
   */
  public void remove() {
    if (ServiceLocator.<IssueAttachmentSecurityService>getBean("issueAttachmentSecurityService").checkAccess(attachment, Operation.DELETE)) {
      if ((CommentWrapper) this.getTemplateParameters().get("commentWrapper") != null) {
        ((CommentWrapper) this.getTemplateParameters().get("commentWrapper")).removeAttachment(attachment);
      } else {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).removeAttachment(attachment, issue);
      }
      // The parent component is refreshed after the removal, then this dialog is hidden.
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), false));
    }
  }
  /**
   * Trims leading and trailing whitespace and passes null through unchanged, so " a.txt " becomes
   * "a.txt" and null stays null.
   */
  public static String trim_9z8i7q_a0a1a4(String value) {
    return value == null ? null : value.trim();
  }
}
