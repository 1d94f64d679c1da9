/*
 * Builds a server-rendered dialog for creating an issue tag, and saves the tag when the dialog is
 * submitted. renderTemplate writes the HTML: a name field, a pinned checkbox, two group
 * comboboxes, an untag-on-resolve checkbox, a notifications link, an embedded colour picker child
 * named "ts", and Create and Cancel buttons. Fields appear only when isAccessible or the user
 * profile service allows them. The event handlers in initEventHandlers route browser events to the
 * combobox data methods, to cancel and to save. The cssClassIndex and meOnly fields carry state
 * between rendering, the picker's click events and save. save reads the posted inputs, runs its
 * checks, writes the tag through the transient session and then hides the dialog.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.colorPicker.IndexedColorPicker_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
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
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.watchFolder.RuleType;
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each instance is one dialog. Its fields live only as long as the component, so the colour choice
 * and the "me only" label are kept between requests only while the component tree is kept.
 */
public class CreateTagDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Localized label for "no group selected", set in onEnter. It is shown in a group combobox when
   * its value is null, and it becomes the first, empty entry of each combobox list when it is
   * non-empty.
   */
  private String meOnly;
  /**
   * Index of the colour chosen in the picker. beforeRender sets it to 0, a picker click event
   * overwrites it, it is passed to the picker as "current", and save stores it on the new tag as
   * its cssClass.
   */
  private int cssClassIndex;

  /**
   * This and the next five constructors only forward to TemplateComponent; the two that take no
   * template name use the fixed name "CreateTagDialog".
   */
  public CreateTagDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CreateTagDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CreateTagDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CreateTagDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CreateTagDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateTagDialog", templateParameters);
  }

  public CreateTagDialog_HtmlTemplateComponent() {
    super(null, null, "CreateTagDialog");
  }

  /**
   * Wires the handlers: a render reset, the picker's colour click, lazy loading for both group
   * comboboxes, and the cancel and save method calls.
   */
  protected void initEventHandlers() {
    // Runs before every render, so each rendering of the dialog starts the picker at index 0,
    // whatever colour was clicked before.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        CreateTagDialog_HtmlTemplateComponent.this.cssClassIndex = 0;
      }
    };
    // The event name comes from the "color" widget of the child component "ts", so this handler
    // only fires for clicks inside the embedded picker. The first request parameter, read as an
    // int, becomes the selected index.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ts").getWidget("color").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        CreateTagDialog_HtmlTemplateComponent.this.cssClassIndex = (Integer)HtmlComponentUtil.getParameter(0, int.class);
      }
    }));
    // When the "visibleForGroup" combobox asks for its items, the "prefix" and "skip" event
    // parameters are handed to getvisibleForGroupData. The JavaScript it returns is sent back as
    // an eval response that fills the combobox.
    addEventHandler(new TemplateEventHandler(this.getWidget("visibleForGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = CreateTagDialog_HtmlTemplateComponent.this.getvisibleForGroupData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        CreateTagDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Same flow as the handler above, but for the "updateableForGroup" combobox and its data
    // method.
    addEventHandler(new TemplateEventHandler(this.getWidget("updateableForGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = CreateTagDialog_HtmlTemplateComponent.this.getupdateableForGroupData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        CreateTagDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Bound by event path to the template's cancel and save method calls; save is private, so it
    // is reachable only through this handler.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        CreateTagDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        CreateTagDialog_HtmlTemplateComponent.this.save();
      }
    });
  }

  /**
   * The label is resolved when the component is entered. Rendering and the combobox data methods
   * read the field and do not localize it again.
   */
  protected void onEnter() {
    this.meOnly = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.me_only");
  }

  /**
   * Writes the whole dialog markup into builderContext. Every element that the client script or
   * the handlers refer to gets a "cn" reference path and an id from getFullLabeledInputName, and
   * the opening and closing tags are balanced by matching increaseIndent and decreaseIndent calls.
   * Sections whose permission test fails are left out entirely, not just disabled.
   */
  protected void renderTemplate(final Map<String, Object> context, final TBuilderContext builderContext) {
    // The "id" parameter can override the dialog's element id; otherwise the labeled name
    // "createTagDlg" is used. That id also becomes the refresh target, so later refresh responses
    // replace this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createTagDlg"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output for this id, nothing else is
    // written.
    if (this.tryRenderHidden(context, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createTagDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createTagDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel watchFolderDlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty anchor placed before the close link; its id is derived from "getFocus" like every
    // other named element here.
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
    builderContext.append(">");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeCreateTagDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeCreateTagDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // The title comes from getDialogTitle and is HTML-escaped, like all other localized text in
    // this template.
    builderContext.append(HtmlStringUtil.html(((CreateTagDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDialogTitle()));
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"floatLeft\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The name and pinned block is shown when UPDATE or CREATE is granted. isAccessible grants
    // UPDATE to any user, so with the method as written the first test alone lets the block
    // render.
    if (((CreateTagDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.UPDATE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()) || ((CreateTagDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.CREATE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagNameLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagNameLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute uses the same id lookup as the input's own id ("id" parameter or
      // the labeled name), so the label stays linked to the name input.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagName")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Name")));
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The field name is the posted parameter name for "tagName". save later reads the value back
      // through the widget with the same label.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagName"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagName"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagName"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      // The tabindex values set the keyboard order: name 100, pinned 102, visible group 103,
      // updatable group 104, untag-on-resolve 105, notifications link 106, Cancel 107, Create 108.
      builderContext.append(HtmlStringUtil.html(100));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // With a null default the field is empty on first display. After a post, the submitted value
      // is used again, so a failed save shows the dialog with the typed name still in place.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagName"), true), false)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-pair_right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pinnedCheckbox"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(102));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The pinned checkbox defaults to checked (InputValue(true)) unless a posted value says
      // otherwise, so by default a new tag is shown in the sidebar.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pinnedCheckboxLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckboxLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Always_show_in_sidebar")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Both group comboboxes need SHARE, which isAccessible grants only with the SHARE_WATCH_FOLDER
    // permission. save sets the share groups under the same test, so hidden fields are never read.
    if (((CreateTagDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.SHARE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
      builderContext.append(" style=\"position: relative;z-index: 1\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibleForGroupLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroupLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Visible_for_group")));
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // The selected group entity, or null if none. It decides the "empty" CSS class, the
      // displayed text and the valueId attributes below.
      final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibleForGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"))));
      builderContext.append("\"");
      // The outer combobox div and the inner input both carry the selected entity's converted id,
      // in _valueId and in valueId.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input tabindex=\"");
      builderContext.append(HtmlStringUtil.html(103));
      builderContext.append("\"");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"))));
      builderContext.append("\"");
      builderContext.append(" autocomplete=\"off\" class=\"");
      // A null selection marks the input with the "empty" class, matching the styleClass "empty"
      // of the list entry that getvisibleForGroupData writes for meOnly.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\"");
      builderContext.append(" value=\"");
      // A null group shows meOnly; otherwise the group's "name" is read, with the localized
      // all-users group name as the fallback value.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? this.meOnly : new _FunctionTypes._return_P1_E0<String,Entity>() {
        public String invoke(Entity it) {
          return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        }
      }.invoke(value))));
      builderContext.append("\"");
      builderContext.append(" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">");
      builderContext.append("&nbsp;");
      builderContext.append("</a>");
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
      // Second combobox, built the same way as the one above, for the group allowed to update the
      // tag; it is filled by getupdateableForGroupData.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateableForGroupLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroupLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Updatable_by_group")));
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Separate posted value for the updatable group; like the visible group, it defaults to
      // null, which is displayed as meOnly.
      final Entity value1 = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateableForGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input tabindex=\"");
      builderContext.append(HtmlStringUtil.html(104));
      builderContext.append("\"");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"))));
      builderContext.append("\"");
      builderContext.append(" autocomplete=\"off\" class=\"");
      if (EntityOperations.equals(value1, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\"");
      builderContext.append(" value=\"");
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value1, null) ? this.meOnly : new _FunctionTypes._return_P1_E0<String,Entity>() {
        public String invoke(Entity it) {
          return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        }
      }.invoke(value1))));
      builderContext.append("\"");
      builderContext.append(" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">");
      builderContext.append("&nbsp;");
      builderContext.append("</a>");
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
    // The untag-on-resolve option is shown for SHARE or UPDATE. Since isAccessible always grants
    // UPDATE, it renders for any user whose name block renders.
    if (((CreateTagDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.SHARE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get()) || ((CreateTagDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isAccessible(Operation.UPDATE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-pair_right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uncheckOnResolve"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve"))));
      builderContext.append("\"");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(105));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // Unlike the pinned box, this checkbox defaults to unchecked (InputValue(false)).
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(false), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uncheckOnResolveLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolveLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve")));
      builderContext.append("\"");
      builderContext.append(">");
      // The label text is the name of RuleType.UNTAG_ON_RESOLVE itself, not a localized message
      // key; save sets the same rule type.
      builderContext.append(HtmlStringUtil.html(RuleType.UNTAG_ON_RESOLVE.getName()));
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The notification settings link appears only when the profile service allows the current user
    // READ access to their profile; the target URL comes from the same service.
    if (((UserProfileService)ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.READ, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label>");
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(106));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((UserProfileService)ServiceLocator.getBean("userProfileService")).getNotificationProfileUrl(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Setup_notifications")));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appends an empty string and a newline, then places the colour picker child inside the left
    // column.
    builderContext.append("");
    builderContext.appendNewLine();
    // The picker gets the sample letter "a", the CSS class "watchFolderDlg__picker" and the
    // current cssClassIndex. At render time that index is 0, set by beforeRender.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("sampleLetter", "a");
    childTemplateParameters.put("current", this.cssClassIndex);
    childTemplateParameters.put("cssClass", "watchFolderDlg__picker");
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "ts";
      // Reuses the "ts" picker from the previous component tree when there is one, so it keeps its
      // identity and only gets the new parameters. This keeps the click event name used in
      // initEventHandlers stable.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the picker is built with no controller, parent or name, and
      // gets only the parameters.
      childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The reference name "ts" must match the name that initEventHandlers passes to
    // FakeTemplateComponent.getChild, or the colour click handler would not be bound to this
    // picker.
    childTemplateComponent.setRefName("ts");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The picker writes its own markup into the same builder at the current indent level.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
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
    // The Create button is written before Cancel but has the higher tabindex (108), so keyboard
    // focus reaches Cancel first.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewTag"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewTag"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(108));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog2.Create")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelNewTag"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelNewTag"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(107));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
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
   * Rebuilds the component tree without producing HTML. It registers the same "ts" picker child
   * with the same parameters as renderTemplate, so events can be matched to the child before or
   * without a render.
   */
  protected void doBuildComponentTree(Map<String, Object> _parameters, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("sampleLetter", "a");
    childTemplateParameters.put("current", this.cssClassIndex);
    childTemplateParameters.put("cssClass", "watchFolderDlg__picker");
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "ts";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // Same reuse rule as in renderTemplate: an old "ts" child gets the new parameters, otherwise
      // a new picker is created under this component.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // In this branch the picker is created from its parameters alone, where renderTemplate
      // passes three nulls and the parameters; the child is not attached to any parent.
      childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Opens the dialog in the browser. It queues a refresh and a load of this template, then a
   * script that makes the dialog widget visible and focuses the name input. The order matters: the
   * script looks up elements that the refreshed markup provides.
   */
  public void showDialog() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    final boolean skipWhiteSpaces = false;
    // The script is built in a TBuilderContext bound to this component, so the widget ids are
    // resolved from this dialog's own labeled names and escaped as JavaScript string literals.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "createTagDlg"))));
        builderContext.append("\", []).setVisible(true);");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The name input exists only when its section was rendered, so the focus call is guarded
        // by a client-side lookup.
        builderContext.append("if (cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "tagName"))));
        builderContext.append("\", [])) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "tagName"))));
        builderContext.append("\", []).focus();");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, skipWhiteSpaces, this)));
  }

  /**
   * Discards all uncommitted changes in the current transient session before hiding. Any entity
   * changes made there during the dialog's requests are dropped along with the dialog.
   */
  public void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    this.hide();
  }

  /**
   * Creates the tag from the posted inputs. Each failing check returns early with an error message
   * and leaves the dialog open: no logged-in user, no CREATE permission, an empty trimmed name, or
   * a duplicate name. On success the changes are flushed, the dialog is hidden, an info message is
   * shown and the optional onCreate callback gets the new tag.
   */
  private void save() {
    // A missing user is reported with a re-login message and not treated as an access failure,
    // because the permission check below needs a user entity.
    if (!((CurrentUserProvider)ServiceLocator.getBean("currentUser")).isPresent()) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CreateTagDialog.It_seems_you_are_not_logged_in_Re-login_and_try_again")));
      return;
    }
    ((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean,Entity>() {
      public Boolean invoke(Entity it) {
        return CreateTagDialog_HtmlTemplateComponent.this.isAccessible(Operation.CREATE, it);
      }
    }, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog2.You_don_t_have_the_access_permissions_to_create_a_tag"), ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
    // The name is read through the "tagName" widget's id, converted to String and trimmed, so a
    // name of only spaces counts as empty below.
    final String trimmedName = ((String)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("tagName", new Object[0])).getWidgetId(), String.class)).trim();
    if (trimmedName == null || trimmedName.length() == 0) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CreateTagDialog.Cannot_create_tag_with_empty_name")));
      return;
    }
    // Two duplicate checks must both find nothing. The first is an exact "name" match among the
    // current user's own tags. The second scans every IssueTag that the user may READ as a watch
    // folder and compares names case-insensitively. For example, an existing readable tag "Bug"
    // blocks "bug", even if it belongs to another user.
    if (!(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "tags"), "IssueTag", new PropertyEqual("name", trimmedName))) && QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.queryGetAll("IssueTag")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // Tags without a name are compared through IssueFolderImpl.getNullName() as their fallback
        // value.
        return ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isAccessible(Operation.READ, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), it) && trimmedName.equalsIgnoreCase((String)PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
      }
    })))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessageDefault(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CreateTagDialog.Tag_with_the_same_name_already_exists")));
      return;
    }
    // The tag entity is obtained from IssueTagImpl.getTag for the current user and the trimmed
    // name. Directly after this, its pinned flag for the current user is set from the pinned
    // checkbox.
    final Entity newTag = IssueTagImpl.getTag(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), ((String)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("tagName", new Object[0])).getWidgetId(), String.class)).trim(), true);
    ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(newTag, "WatchFolder")).setPinned(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), (Boolean)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("pinnedCheckbox", new Object[0])).getWidgetId(), Boolean.class), newTag);
    // Share groups are written only when SHARE is granted, matching the render condition, so users
    // without it never submit those fields. After this block, untag-on-resolve is set from its
    // checkbox on the watch rule of the tag's owner, whatever the SHARE result.
    if (isAccessible(Operation.SHARE, ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get())) {
      ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(newTag, "WatchFolder")).setShareGroup((Entity)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("visibleForGroup", new Object[0])).getWidgetId(), Entity.class), newTag);
      ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(newTag, "WatchFolder")).setUpdateShareGroup((Entity)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("updateableForGroup", new Object[0])).getWidgetId(), Entity.class), newTag);
    }
    ((WatchRuleImpl)DnqUtils.getPersistentClassInstance(((WatchFolderImpl)DnqUtils.getPersistentClassInstance(newTag, "WatchFolder")).getWatchRule(((IssueTagImpl)DnqUtils.getPersistentClassInstance(newTag, "IssueTag")).getOwner(newTag), newTag), "WatchRule")).set(RuleType.UNTAG_ON_RESOLVE, (Boolean)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("uncheckOnResolve", new Object[0])).getWidgetId(), Boolean.class), ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(newTag, "WatchFolder")).getWatchRule(((IssueTagImpl)DnqUtils.getPersistentClassInstance(newTag, "IssueTag")).getOwner(newTag), newTag));
    // Stores the picker index as the tag's integer cssClass; if no colour was clicked, the value
    // is the 0 set before rendering.
    PrimitiveAssociationSemantics.set(newTag, "cssClass", this.cssClassIndex, Integer.class);
    // Flushing the transient session stores the tag and all settings above before the dialog
    // closes and before the onCreate callback sees the tag.
    DnqUtils.getCurrentTransientSession().flush();
    this.hide();
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog2.Tag_created")));
    // The optional "onCreate" template parameter is cast to a one-argument void function and
    // called with the new tag; without it, the save ends after the info message.
    if (this.getTemplateParameters().get("onCreate") != null) {
      ((_FunctionTypes._void_P1_E0)this.getTemplateParameters().get("onCreate")).invoke(newTag);
    }
  }

  /**
   * Queues two responses: unloading this template, then hiding the "createTagDlg" dialog widget.
   * Both cancel and a successful save close the dialog this way.
   */
  private void hide() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("createTagDlg", new Object[0])), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("createTagDlg", new Object[0])).getWidgetId(), false));
  }

  /**
   * Decides what the given user may do in this dialog: READ and UPDATE are always allowed; SHARE
   * needs SHARE_WATCH_FOLDER and CREATE needs CREATE_WATCH_FOLDER on the user entity. Any other
   * operation, including null, yields false.
   */
  public boolean isAccessible(Operation operation, Entity user) {
    // Null-safe comparisons let a null operation fall through each test and end at the final false
    // without an exception.
    if (equalsNullSafe(operation, Operation.READ) || equalsNullSafe2(operation, Operation.UPDATE)) {
      return true;
    } else {
      if (equalsNullSafe3(operation, Operation.SHARE)) {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.SHARE_WATCH_FOLDER, user);
      } else {
        if (equalsNullSafe4(operation, Operation.CREATE)) {
          return ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, user);
        }
      }
    }
    return false;
  }

  /**
   * Fixed localized title; the dialog has no variant for editing an existing tag.
   */
  private String getDialogTitle() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog2.Create_Tag");
  }

  /**
   * Builds a JavaScript snippet that fills the "visibleForGroup" combobox. It writes an array "a"
   * of {text, id, empty} entries, with the meOnly entry first when that label is non-empty, then
   * one entry per group visible to the current user, in sorted order. It ends with a call to the
   * widget's update(a). For example, with groups A and B the array has three entries, the first
   * with id "" and empty true.
   */
  public String getvisibleForGroupData(String prefix, Integer skip) {
    // The list comes from the current user's visible user groups, already sorted; the same list
    // feeds both comboboxes.
    final Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).getVisibleUserGroupsSorted(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window starts at offset 0 and its end equals the total count, so the loop below can emit
    // every record in one response.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    final boolean skipWhiteSpaces = false;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // The "no group" entry has an empty id and the style class "empty", matching how
        // renderTemplate marks a null selection; when it is written, the first group entry gets a
        // leading comma.
        String emptyValue = CreateTagDialog_HtmlTemplateComponent.this.meOnly;
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        // Group entries show the "name" property, with the localized all-users group name as
        // fallback, the same text renderTemplate shows for a selected group.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String,Entity>() {
          public String invoke(Entity record) {
            return (String)PrimitiveAssociationSemantics.get(record, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        // Skips "from" records (0 here), then takes at most "to" records. Each entry's id is the
        // group converted by the typeConvertManager bean, the same form that TypeConverterUtil
        // writes into valueId.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // Updates the size bookkeeping after the loop: if records remain, the size is capped at
        // "to", otherwise the exact count is taken from the offset plus the records emitted.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The generated script finds the combobox by its widget id, escaped as a JS string, and
        // replaces its items with "a".
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "visibleForGroup"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, skipWhiteSpaces, this);
    return data;
  }

  /**
   * Same as getvisibleForGroupData, but the script updates the "updateableForGroup" combobox; both
   * offer the same groups and the same meOnly entry.
   */
  public String getupdateableForGroupData(String prefix, Integer skip) {
    final Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), "User")).getVisibleUserGroupsSorted(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // Same window setup: offset 0 and an end at the full count of visible groups.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    final boolean skipWhiteSpaces = false;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // The meOnly entry is added here too, so choosing "no group" posts an empty id for the
        // updatable group as well.
        String emptyValue = CreateTagDialog_HtmlTemplateComponent.this.meOnly;
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String,Entity>() {
          public String invoke(Entity record) {
            return (String)PrimitiveAssociationSemantics.get(record, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        // Entries are emitted in the order of the sorted group list, each with its name text and
        // its converted id.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // Same size update after the loop as in the visible-group method.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Only the target widget differs from the visible-group script.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "updateableForGroup"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, skipWhiteSpaces, this);
    return data;
  }

  /**
   * Null-safe equality: two nulls are equal, null and non-null are not, and otherwise
   * value1.equals(value2) decides. The three copies below behave identically.
   */
  private static boolean equalsNullSafe(Object value1, Object value2) {
    return ((value1 != null) ? value1.equals(value2) : value1 == value2);
  }

  private static boolean equalsNullSafe2(Object value1, Object value2) {
    return ((value1 != null) ? value1.equals(value2) : value1 == value2);
  }

  private static boolean equalsNullSafe3(Object value1, Object value2) {
    return ((value1 != null) ? value1.equals(value2) : value1 == value2);
  }

  private static boolean equalsNullSafe4(Object value1, Object value2) {
    return ((value1 != null) ? value1.equals(value2) : value1 == value2);
  }
}
