/*
 * Drives a modal dialog for creating, editing or deleting a saved search (a "SavedQuery" entity)
 * or an issue tag (an "IssueTag" entity) on behalf of the current user. The entry points
 * saveSearch and showDlg store the folder, its owner and any new-search context in fields, then
 * refresh and load the template and send script that shows the dialog. renderTemplate reads that
 * shared state and uses access checks from isAccessible to decide which inputs, comboboxes, the
 * color picker child and the delete button appear. Client events come back through
 * initEventHandlers to save, cancel, delete and the two combobox data builders. save checks the
 * owner's folders for name clashes, and may ask the browser to confirm and re-call itself with
 * overwrite set. doSave then writes the submitted inputs into the entity, flushes the session,
 * hides the dialog and calls the "onSaveOrDelete" callback.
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
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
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

import org.apache.commons.lang.StringUtils;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditWatchFolderDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * User whose saved queries or tags are searched for name clashes in save. doShowDlg sets it to
   * the current user for a new search and to the folder's owner for an existing one, so editing
   * another user's shared folder checks names within that user's folders.
   */
  private Entity owner;
  /**
   * Folder being edited, or null while a new search from saveSearch has not been saved yet. Nearly
   * every branch in rendering, isAccessible and the combobox data depends on it; doSave replaces
   * it with the kept entity when overwriting, and delete sets it back to null.
   */
  private Entity watchFolder;
  /**
   * Folder passed to saveSearch. It is read only while watchFolder is null: save uses it as the
   * context for the new saved query, and the query field script uses its folder id.
   */
  private Entity newWatchFolderContext;
  /**
   * Query text passed to saveSearch; it is the initial value of the search field for a new search
   * and is handed to the search request when save creates the entity.
   */
  private String newWatchFolderQuery;
  /**
   * Localized labels cached in onEnter for the "no group" choice in both sharing comboboxes;
   * meOnly is used when the folder is new or the viewer owns it, ownerOnly otherwise.
   */
  private String meOnly;
  private String ownerOnly;

  /**
   * Every constructor forwards to TemplateComponent; a missing controller or parent is passed as
   * null, and the forms taking no template name use "EditWatchFolderDialog".
   */
  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditWatchFolderDialog", templateParameters);
  }

  public EditWatchFolderDialog_HtmlTemplateComponent() {
    super(null, null, "EditWatchFolderDialog");
  }

  /**
   * Registers the server-side reactions to client events: widget clicks (color picker, save
   * button), Load requests from the two group comboboxes, and three named method calls that client
   * script can trigger by event path. The "methodCall_save" path is the one the overwrite
   * confirmation in save calls back into.
   */
  protected void initEventHandlers() {
    // The click comes from the "color" widget of the child registered under "ts", which
    // renderTemplate and doBuildComponentTree create as the color picker. Each
    // ContentBuilder.toString call runs its closure at once, so the first script captures the
    // tag's old CSS class for removal, the property is then changed, and the second script
    // captures the new class to add; swapping the order would remove and add the same class.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ts").getWidget("color").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
            builderContext.append("\", [])).removeClass(\"");
            builderContext.append(JsStringUtil.stringLiteral(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag(), "IssueTag")).getCssClass(tag())));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditWatchFolderDialog_HtmlTemplateComponent.this)));
        // The first event parameter is the chosen color index as an int, stored in the tag's
        // "cssClass" property; e.g. clicking index 3 stores 3, and getCssClass then yields the
        // class for 3. The change stays in the session until doSave flushes it or cancel reverts
        // it.
        PrimitiveAssociationSemantics.set(EditWatchFolderDialog_HtmlTemplateComponent.this.tag(), "cssClass", (Comparable) HtmlComponentUtil.getParameter(0, int.class), Integer.class);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
            builderContext.append("\", [])).addClass(\"");
            builderContext.append(JsStringUtil.stringLiteral(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag(), "IssueTag")).getCssClass(tag())));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditWatchFolderDialog_HtmlTemplateComponent.this)));
      }
    }));
    // The plain Save button always passes false, so a first attempt never overwrites a clashing
    // saved search; only the confirm script built in save passes true.
    addEventHandler(new TemplateEventHandler(getWidget("saveWatchFolder").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save(false);
      }
    }));
    // Answers the visibleForGroup combobox's Load request: its prefix and skip event parameters go
    // to getvisibleForGroupData, and the returned script, which fills the combobox, is sent back
    // to be evaluated.
    addEventHandler(new TemplateEventHandler(getWidget("visibleForGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getvisibleForGroupData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Same as the handler above, for the updateableForGroup combobox and
    // getupdateableForGroupData.
    addEventHandler(new TemplateEventHandler(getWidget("updateableForGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getupdateableForGroupData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Named method-call events are addressed by event path rather than by widget, so client script
    // can call cancel, save or delete directly.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        // The overwrite flag arrives as the "__param__overwrite" event parameter, which the
        // confirm script emitted by save sets to true.
        save((Boolean) ControllerOperations.getEventParameter("__param__overwrite", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        delete();
      }
    });
  }

  /**
   * Runs on entering the template. "allowRegularUiUpdate" is defaulted to false only when the
   * caller supplied no value, so an explicit setting is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // Labels are reloaded on each entry, so both the rendering and the later combobox Load
    // requests use the current locale's text.
    meOnly = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.me_only");
    ownerOnly = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.owner_only");
  }

  /**
   * Writes the dialog markup: a tools bar with focus and close links, the title, a body whose
   * fields depend on the folder kind and the current user's access, an optional color picker, and
   * Delete, Save and Cancel buttons. Inputs are registered as they are written so that save and
   * doSave can read the submitted values back by widget.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The outer element id comes from the full labeled name of "editWatchFolderDlg" and is
    // registered as the refresh element, so a refresh replaces this element; tryRenderHidden may
    // handle the render on its own, in which case nothing else is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWatchFolderDlg")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editWatchFolderDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editWatchFolderDlg")})));
    builderContext.append("\"");
    // Tags get "watchFolderDlg" and other kinds get "jt-dialog_wide-inputs"; with the fixed spaces
    // a tag yields class="jt-panel watchFolderDlg  jt-dialog" and a saved search yields
    // class="jt-panel  jt-dialog_wide-inputs jt-dialog".
    builderContext.append(" class=\"jt-panel ");
    if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
      builderContext.append("watchFolderDlg");
    }
    builderContext.append(" ");
    if (!(DnqUtils._instanceOf(watchFolder, "IssueTag"))) {
      builderContext.append("jt-dialog_wide-inputs");
    }
    builderContext.append(" jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditWatchFolderDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditWatchFolderDlg")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // Title text from getDialogTitle, escaped for HTML; a long name arrives already cut to 150
    // characters.
    builderContext.append(HtmlStringUtil.html(((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogTitle()));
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
    // Tags float their fields left, which leaves room for the color picker rendered further down
    // in the same column.
    builderContext.append("<div class=\"");
    if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
      builderContext.append("floatLeft");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Editable fields appear only for a new search or an explicit folder; for any other folder the
    // body holds at most the notifications link. Inside, the name, query and pinned inputs need
    // UPDATE or CREATE access, the sharing comboboxes need SHARE, and the resolve checkbox needs a
    // tag plus SHARE or UPDATE.
    if (EntityOperations.equals(watchFolder, null) || ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "IssueFolder")).isExplicit(watchFolder)) {
      // For a new search isAccessible answers true for UPDATE, so this block always renders when
      // watchFolder is null, whatever the CREATE permission.
      if (((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) || ((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAccessible(Operation.CREATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderNameLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderNameLabel")})));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName")}));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Name")));
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderName"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName")})));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(100));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input ");
        // The name input carries the tag's CSS class only for a tag whose owner is the viewer, so
        // the input previews the tag color; the color click handler swaps exactly this class on
        // this input.
        builderContext.append((DnqUtils._instanceOf(watchFolder, "IssueTag") && ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder) ? ((IssueTagImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(watchFolder, "IssueTag"), "IssueTag")).getCssClass(DnqUtils.cast(watchFolder, "IssueTag")) : ""));
        builderContext.append("\"");
        builderContext.append(" type=\"text\" value=\"");
        // Initial name is empty for a new search, otherwise the stored name with the null-name
        // default; the value is registered for the widget so save can read the submitted name back
        // with getLabeledInputValue.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals(watchFolder, null) ? "" : (String) PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName()))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderName"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // The query field is only for a new search or a saved query; tags have no query text.
        if (EntityOperations.equals(watchFolder, null) || DnqUtils._instanceOf(watchFolder, "SavedQuery")) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchFieldLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchFieldLabel")})));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField")}));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Query")));
          builderContext.append("</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchField"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField")})));
          builderContext.append("\"");
          builderContext.append(" tabindex=\"");
          builderContext.append(HtmlStringUtil.html(101));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input input-text command-query\"");
          builderContext.append(" type=\"text\" value=\"");
          // Initial query text is newWatchFolderQuery for a new search and the stored "query"
          // property otherwise, read through a cast to SavedQuery, which the enclosing check
          // guarantees.
          builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals(watchFolder, null) ? newWatchFolderQuery : (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(watchFolder, "SavedQuery"), "query", String.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"), true), false)));
          builderContext.append("\"/>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          // Script for the query field goes into the "__JAVASCRIPT_CONTENT__" block rather than
          // inline; it binds REST-backed query support to the field, schedules an underline call
          // through setTimeout after 100 ms, and attaches a change watcher with a 200 delay.
          builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
          builderContext.appendIndent();
          builderContext.append("charisma.RestMethods.bind(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
          builderContext.append("\", []), new charisma.RestMethods(\"");
          // The folder id sent to the script is the plain id of the context folder for a new
          // search and the fully qualified id of the edited folder otherwise.
          builderContext.append(JsStringUtil.stringLiteral((EntityOperations.equals(watchFolder, null) ? SpecialFolders.getFolderId(newWatchFolderContext) : SpecialFolders.getFqFolderId(watchFolder))));
          builderContext.append("\"));");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("window.setTimeout(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.RestMethods.$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
          builderContext.append("\", [])).underline(4);");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}, 100);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
          builderContext.append("\", []).attachWatcher(true);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
          builderContext.append("\", []).setWatcherDelay(200);");
          builderContext.appendNewLine();
          builderContext.endContentBlock();
        }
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
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox")})));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(102));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The pinned box starts checked for a new search; for an existing folder it reflects
        // whether the current user has not unpinned it, so pinning is per viewer rather than per
        // folder.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals(watchFolder, null) ? true : ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isNotUnpinned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), watchFolder))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox"), true), false))) {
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
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckboxLabel")})));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pinnedCheckbox")}));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Always_show_in_sidebar")));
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
      // Sharing comboboxes; for a new search SHARE access means the current user holds the
      // SHARE_WATCH_FOLDER permission, and doSave only writes the groups under the same check.
      if (((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAccessible(Operation.SHARE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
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
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroupLabel")})));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup")}));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Visible_for_group")));
        builderContext.append("</label>");
        builderContext.appendNewLine();
        // Initial group is null for a new search, otherwise the folder's share group. A null value
        // renders the input with class "empty" and the me-only or owner-only label, and both
        // _valueId and valueId carry the group converted to a string.
        final Entity visibleForGroupValue = ((Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals(watchFolder, null) ? null : ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getShareGroup(watchFolder))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"), true), false));
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibleForGroup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup")})));
        builderContext.append("\"");
        builderContext.append(" class=\"combobox\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(visibleForGroupValue)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input tabindex=\"");
        builderContext.append(HtmlStringUtil.html(103));
        builderContext.append("\" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibleForGroup"))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        if (EntityOperations.equals(visibleForGroupValue, null)) {
          builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        // Display text rule, e.g. an existing folder owned by someone else with no share group
        // shows ownerOnly, while a folder with a group shows that group's name, or the localized
        // all-users name when the group has no name property.
        builderContext.append(HtmlStringUtil.html((EntityOperations.equals(visibleForGroupValue, null) ? (EntityOperations.equals(watchFolder, null) || ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder) ? meOnly : ownerOnly) : new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity group) {
            return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        }.invoke(visibleForGroupValue))));
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(visibleForGroupValue)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroupLabel")})));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup")}));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Updatable_by_group")));
        builderContext.append("</label>");
        builderContext.appendNewLine();
        // Same layout and rules as the visibility combobox, but the initial value is the folder's
        // update share group and the tabindex is 104.
        final Entity updateableForGroupValue = ((Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals(watchFolder, null) ? null : ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getUpdateShareGroup(watchFolder))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"), true), false));
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateableForGroup"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup")})));
        builderContext.append("\"");
        builderContext.append(" class=\"combobox\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(updateableForGroupValue)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input tabindex=\"");
        builderContext.append(HtmlStringUtil.html(104));
        builderContext.append("\" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateableForGroup"))));
        builderContext.append("\" autocomplete=\"off\" class=\"");
        if (EntityOperations.equals(updateableForGroupValue, null)) {
          builderContext.append("empty");
        }
        builderContext.append("\" value=\"");
        builderContext.append(HtmlStringUtil.html((EntityOperations.equals(updateableForGroupValue, null) ? (EntityOperations.equals(watchFolder, null) || ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder) ? meOnly : ownerOnly) : new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity group) {
            return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        }.invoke(updateableForGroupValue))));
        builderContext.append("\" valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(updateableForGroupValue)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
      // Reaching this means watchFolder is a tag, so it is non-null and its owner can be read. The
      // box reflects the UNTAG_ON_RESOLVE rule of the tag owner's watch rule, not the viewer's,
      // matching what doSave writes.
      if (DnqUtils._instanceOf(watchFolder, "IssueTag") && (((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAccessible(Operation.SHARE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) || ((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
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
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve")})));
        builderContext.append("\"");
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(105));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isWatched(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getOwner(watchFolder), RuleType.UNTAG_ON_RESOLVE, watchFolder))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve"), true), false))) {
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
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolveLabel")})));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uncheckOnResolve")}));
        builderContext.append("\">");
        // The checkbox label is the rule type's own name rather than a localizer message.
        builderContext.append(HtmlStringUtil.html(RuleType.UNTAG_ON_RESOLVE.getName()));
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // The notifications link sits outside the explicit-folder check, so it appears for any folder
    // whenever the current user's profile is readable; its URL comes from the profile service.
    if (((UserProfileService) ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.READ, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label></label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" tabindex=\"");
      builderContext.append(HtmlStringUtil.html(106));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((UserProfileService) ServiceLocator.getBean("userProfileService")).getNotificationProfileUrl(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Setup_notifications")));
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
    builderContext.append("");
    builderContext.appendNewLine();
    // The color picker appears only for an explicit tag the current user may update, the same
    // condition doBuildComponentTree uses, so the child found there and the one rendered here
    // agree. It receives a sample letter, the tag's current color index and a CSS class for
    // placement.
    if (DnqUtils._instanceOf(watchFolder, "IssueTag") && ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), watchFolder) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "IssueFolder")).isExplicit(watchFolder)) {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("sampleLetter", "a");
      childTemplateParameters.put("current", PrimitiveAssociationSemantics.get(DnqUtils.cast(watchFolder, "IssueTag"), "cssClass", Integer.class, null));
      childTemplateParameters.put("cssClass", "watchFolderDlg__picker");
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String childTemplateName = "ts";
      TemplateComponent childTemplateComponent;
      // An existing child named "ts" from the previous build is reused with fresh parameters,
      // which keeps its state across refreshes; otherwise a new picker is created under this
      // component.
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the picker is created detached, with null controller, parent
        // and name.
        childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name "ts" is what initEventHandlers looks up through
      // FakeTemplateComponent.getChild to find the picker's "color" widget.
      childTemplateComponent.setRefName("ts");
      final TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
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
    // Delete needs DELETE access, an existing folder, an explicit folder and a folder that is not
    // hidden; for a new search isAccessible returns false for DELETE, so the button never appears
    // there.
    if (((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAccessible(Operation.DELETE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) && !EntityOperations.equals(watchFolder, null) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "IssueFolder")).isExplicit(watchFolder) && !(SpecialFolders.isHidden(((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).watchFolder))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteWatchFolder"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The folder name is written as the p0 attribute and also folded into the id, so each
      // folder's delete button gets its own id.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).watchFolder, "name", String.class, IssueFolderImpl.getNullName()))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteWatchFolder"), PrimitiveAssociationSemantics.get(((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).watchFolder, "name", String.class, IssueFolderImpl.getNullName())})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ring-btn_danger yt-btn_right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((EditWatchFolderDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDeleteLabel()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    // Save and Cancel always render; their tabindex values 108 and 107 put Cancel before Save in
    // keyboard order even though Save is written first.
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveWatchFolder"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveWatchFolder")})));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(108));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelWatchFolder"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelWatchFolder")})));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(107));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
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
   * Builds the component tree without writing markup, creating or reusing the "ts" color picker
   * under the same condition as renderTemplate, so events for its widget can be resolved before
   * rendering.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (DnqUtils._instanceOf(watchFolder, "IssueTag") && ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), watchFolder) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "IssueFolder")).isExplicit(watchFolder)) {
      final Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("sampleLetter", "a");
      childTemplateParameters.put("current", PrimitiveAssociationSemantics.get(DnqUtils.cast(watchFolder, "IssueTag"), "cssClass", Integer.class, null));
      childTemplateParameters.put("cssClass", "watchFolderDlg__picker");
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component the old "ts" child is reused with new parameters or a new one is
      // made, and in both cases it is added as a child under its template name.
      if (currentTemplateComponent != null) {
        final String childTemplateName = "ts";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the picker is created with only its parameters and is not
        // attached as a child.
        childTemplateComponent = new IndexedColorPicker_HtmlTemplateComponent(childTemplateParameters);
      }

      // Recurses into the picker's own tree build.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Casts watchFolder to IssueTag for the color click handler; it is only meaningful while the
   * dialog edits a tag, the only case in which the picker is built.
   */
  public Entity tag() {
    return DnqUtils.cast(watchFolder, "IssueTag");
  }

  /**
   * Entry point for saving a new search: the context folder and query are stored before doShowDlg
   * runs with a null folder, so rendering takes every new-search branch.
   */
  public void saveSearch(Entity folder, String query) {
    newWatchFolderContext = folder;
    newWatchFolderQuery = query;
    doShowDlg(null);
  }

  /**
   * Entry point for editing an existing folder; newWatchFolderContext and newWatchFolderQuery keep
   * any earlier values but are only read while watchFolder is null.
   */
  public void showDlg(Entity _watchFolder) {
    doShowDlg(_watchFolder);
  }

  /**
   * Fields must be set before the refresh so the re-render sees the new folder and owner; then the
   * template is refreshed and loaded, and a script shows the dialog and focuses the name input.
   */
  private void doShowDlg(Entity _watchFolder) {
    watchFolder = _watchFolder;
    // Example: for a new search owner becomes the current user; for a saved search created by user
    // B and shared with the viewer, owner becomes B.
    owner = ((EntityOperations.equals(_watchFolder, null) ? ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get() : (Entity) ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(_watchFolder, "WatchFolder")).getOwner(_watchFolder)));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editWatchFolderDlg"))));
        builderContext.append("\", []).setVisible(true);");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The name input exists only when the editable block rendered, e.g. not for a folder that
        // is not explicit, so the script checks for it before focusing.
        builderContext.append("if (cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
        builderContext.append("\", [])) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderName"))));
        builderContext.append("\", []).focus();");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, EditWatchFolderDialog_HtmlTemplateComponent.this)));
  }

  /**
   * Reverting the current transient session drops unflushed changes made while the dialog was
   * open, such as a color chosen in the picker, before the dialog is hidden.
   */
  public void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    hide();
  }

  /**
   * Validates and saves the dialog. The folder is wrapped so the anonymous filters below can read
   * it after it may have been replaced by a newly created saved query.
   */
  public void save(boolean overwrite) {
    final Wrappers._T<Entity> _watchFolder = new Wrappers._T<Entity>(watchFolder);
    if (EntityOperations.equals(_watchFolder.value, null)) {
      // A new search becomes a real saved query here, created through the current user's search
      // request with an empty name, the context folder and the initial query; its name and query
      // are then set from the inputs below.
      _watchFolder.value = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).save("", newWatchFolderContext, newWatchFolderQuery);
    }
    // Hidden folders always get an empty name, whatever was typed; only other folders take the
    // submitted name input.
    if (SpecialFolders.isHidden(_watchFolder.value)) {
      PrimitiveAssociationSemantics.set(_watchFolder.value, "name", "", String.class);
    } else {
      PrimitiveAssociationSemantics.set(_watchFolder.value, "name", (Comparable) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("watchFolderName")).getWidgetId(), String.class), String.class);
    }
    // Saved queries take the submitted query text and are then checked for a clash: the first of
    // the owner's saved queries with the same name other than the one being saved.
    if (DnqUtils._instanceOf(_watchFolder.value, "SavedQuery")) {
      PrimitiveAssociationSemantics.set(DnqUtils.cast(_watchFolder.value, "SavedQuery"), "query", (Comparable) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class), String.class);
      // Example: the owner already has "Open bugs" and the user renames another search to "Open
      // bugs"; the filter drops the edited entity itself, so the existing one is found as the
      // duplicate.
      final Entity duplicate = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.query(((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(owner).getSavedQueries(), "SavedQuery", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(_watchFolder.value, "name", String.class, IssueFolderImpl.getNullName())))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !EntityOperations.equals(it, _watchFolder.value);
        }
      }));
      if (!EntityOperations.equals(duplicate, null)) {
        // Without overwrite the client gets a confirm dialog whose OK re-calls "methodCall_save"
        // with overwrite true, and the session is reverted so the rename, and any saved query just
        // created for a new search, are dropped; the second call rebuilds them from the inputs.
        if (!overwrite) {
          final String text = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.A_saved_search_with_this_name_already_exists_Do_you_want_to_overwrite_it");
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"");
              builderContext.append(JsStringUtil.stringLiteral(text));
              builderContext.append("\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_save")));
              builderContext.append("\", {__param__overwrite: true});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditWatchFolderDialog_HtmlTemplateComponent.this)));
          DnqUtils.getCurrentTransientSession().revert();
        } else {
          // Overwriting keeps the existing duplicate entity and passes the edited one for
          // deletion; doSave moves the edited query onto the kept entity.
          doSave(duplicate, _watchFolder.value);
        }
      } else {
        // No clash: the edited or newly created saved query is saved as it is.
        doSave(_watchFolder.value, null);
      }
    } else if (DnqUtils._instanceOf(_watchFolder.value, "IssueTag")) {
      // Tags are checked only by name among the owner's "tags", excluding the tag being saved;
      // tags have no overwrite path.
      if (!(QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(owner, "tags"), "IssueTag", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(_watchFolder.value, "name", String.class, IssueFolderImpl.getNullName())))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !EntityOperations.equals(it, _watchFolder.value);
        }
      })))) {
        // On a tag name clash the name input is highlighted with a message and the session is
        // reverted, so the dialog stays open with nothing saved.
        Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("watchFolderName")), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("watchFolderName")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Tag_with_this_name_already_exists")));
        DnqUtils.getCurrentTransientSession().revert();
      } else {
        doSave(_watchFolder.value, null);
      }
    }
  }

  /**
   * Writes the dialog inputs into toSave, flushes and closes. toDelete is non-null only when
   * overwriting a saved query, and names the edited entity that gives up its query and is then
   * removed.
   */
  private void doSave(final Entity toSave, final Entity toDelete) {
    // The no-access message is fetched up front for the access check below.
    final String noAccessRights = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.You_have_no_access_rights_to_save_it");
    // Only the overwrite path reaches this block.
    if (!EntityOperations.equals(toDelete, null)) {
      // Overwriting: the existing folder takes over the edited query, the edited folder is dropped
      if (DnqUtils._instanceOf(toSave, "SavedQuery")) {
        // Both entities are cast to SavedQuery; the kept one receives the query text and "date" of
        // the one being removed.
        Entity copySavedQuery = DnqUtils.cast(toSave, "SavedQuery");
        Entity originalSavedQuery = DnqUtils.cast(toDelete, "SavedQuery");
        ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(copySavedQuery, "SavedQuery")).setQuery(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(originalSavedQuery, "SavedQuery")).getQuery(originalSavedQuery), (Long) PrimitiveAssociationSemantics.get(originalSavedQuery, "date", null), copySavedQuery);
      }
      // After removal watchFolder points at the kept entity, so the access checks below and later
      // renders use it rather than the removed one.
      EntityOperations.remove(toDelete);
      watchFolder = toSave;
    }
    ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      // The access check asks for CREATE when toSave is not persisted yet and UPDATE otherwise.
      // For a new search watchFolder is still null, so isAccessible answers CREATE from the
      // CREATE_WATCH_FOLDER permission. The pinned state is then set for the current user from the
      // checkbox.
      public Boolean invoke(Entity it) {
        return isAccessible((EntityOperations.isNew(toSave) ? Operation.CREATE : Operation.UPDATE), it);
      }
    }, noAccessRights, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(toSave, "WatchFolder")).setPinned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), (Boolean) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("pinnedCheckbox")).getWidgetId(), Boolean.class), toSave);
    // Share groups are written only with SHARE access, the same condition under which
    // renderTemplate produced the comboboxes these values are read from.
    if (isAccessible(Operation.SHARE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      ( (WatchFolderImpl) DnqUtils.getPersistentClassInstance(toSave, "WatchFolder") ).setShareGroup((Entity) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("visibleForGroup")).getWidgetId(), Entity.class), toSave);
      ( (WatchFolderImpl) DnqUtils.getPersistentClassInstance(toSave, "WatchFolder") ).setUpdateShareGroup((Entity) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("updateableForGroup")).getWidgetId(), Entity.class), toSave);
    }
    // For a tag the owner's watch rule gets UNTAG_ON_RESOLVE from the checkbox; any other folder
    // is taken as a saved query and has its "hidden" flag cleared, so a saved query created for a
    // new search becomes visible.
    if (DnqUtils._instanceOf(toSave, "IssueTag")) {
      ( (WatchRuleImpl) DnqUtils.getPersistentClassInstance(( (WatchFolderImpl) DnqUtils.getPersistentClassInstance(toSave, "WatchFolder") ).getWatchRule(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(toSave, "WatchFolder")).getOwner(toSave), toSave), "WatchRule") ).set(RuleType.UNTAG_ON_RESOLVE, (Boolean) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("uncheckOnResolve")).getWidgetId(), Boolean.class), ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(toSave, "WatchFolder")).getWatchRule(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(toSave, "WatchFolder")).getOwner(toSave), toSave));
    } else {
      PrimitiveAssociationSemantics.set(DnqUtils.cast(toSave, "SavedQuery"), "hidden", Boolean.FALSE, Boolean.class);
    }
    // Changes reach storage only at this flush; the dialog is then hidden, a "Changes saved"
    // message is shown and the "onSaveOrDelete" template parameter, which must hold a one-argument
    // callback, receives the saved entity.
    DnqUtils.getCurrentTransientSession().flush();
    hide();
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Changes_saved")));
    ((_FunctionTypes._void_P1_E0<Entity>) getTemplateParameters().get("onSaveOrDelete")).invoke(toSave);
  }

  /**
   * Deletes the edited folder after the current user passes a DELETE access check against it.
   */
  public void delete() {
    ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity it) {
        return isAccessible(Operation.DELETE, it);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.You_have_no_access_rights_to_delete_it"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    // A local copy keeps the entity for the callback because the field is cleared after removal.
    final Entity watchFolder = this.watchFolder;
    // The kind is recorded before removal so the right message can be chosen afterwards.
    boolean isTag = DnqUtils._instanceOf(watchFolder, "IssueTag");
    // The entity is removed and the removal flushed before the dialog closes.
    EntityOperations.remove(watchFolder);
    DnqUtils.getCurrentTransientSession().flush();
    hide();
    // Clearing the field means a later render or isAccessible call treats the dialog as editing a
    // new search.
    this.watchFolder = null;
    // Tags and saved searches get different confirmation messages; the callback then receives the
    // removed entity.
    if (isTag) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Tag_has_been_deleted")));
    } else {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Saved_search_has_been_deleted")));
    }
    ((_FunctionTypes._void_P1_E0<Entity>) getTemplateParameters().get("onSaveOrDelete")).invoke(watchFolder);
  }

  /**
   * Closes the dialog in two steps: the template is unloaded and the dialog widget is made
   * invisible on the client.
   */
  private void hide() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editWatchFolderDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editWatchFolderDlg")).getWidgetId(), false));
  }

  /**
   * Answers access questions for the dialog's folder and the given user. With no folder yet, READ
   * and UPDATE are allowed, SHARE and CREATE follow the user's permissions, and every other
   * operation, DELETE included, is refused.
   */
  public boolean isAccessible(Operation operation, Entity forUser) {
    // A folder that is not created yet: sharing and creating depend on the user's permissions
    if (EntityOperations.equals(watchFolder, null)) {
      // Each nullSafeEquals variant compares the same way; a null operation matches none of the
      // constants and ends in the final false.
      if ((nullSafeEquals(operation, Operation.READ)) || (nullSafeEquals2(operation, Operation.UPDATE))) {
        return true;
      } else if (nullSafeEquals3(operation, Operation.SHARE)) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(forUser, "User")).hasPermission(Permission.SHARE_WATCH_FOLDER, forUser);
      } else if (nullSafeEquals4(operation, Operation.CREATE)) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(forUser, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, forUser);
      } else {
        return false;
      }
    }
    // With a folder, the folder entity decides access for the operation and user.
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isAccessible(operation, forUser, watchFolder);
  }

  /**
   * Name for the dialog title, cut to 150 characters plus "..." when longer; e.g. a 200-character
   * name becomes 153 characters, while a name of exactly 150 is returned unchanged.
   */
  private String getWatchFolderName() {
    return (((String) PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName())).length() > 150 ?
      StringUtils.substring(((String) PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName())), 0, 150) + "..." :
      ((String) PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, IssueFolderImpl.getNullName())));
  }

  /**
   * Title for a new search, or for editing a tag or a saved search, with the possibly shortened
   * name as the message argument.
   */
  private String getDialogTitle() {
    if (EntityOperations.equals(watchFolder, null)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Save_search");
    }
    if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Edit_{0}_Tag", new Object[]{getWatchFolderName()});
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog_TemplateController.Edit_{0}_Saved_Search", new Object[]{getWatchFolderName()});
  }

  /**
   * Label for the delete button, by folder kind.
   */
  private String getDeleteLabel() {
    return (DnqUtils._instanceOf(watchFolder, "IssueTag") ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Delete_tag") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditWatchFolderDialog.Delete_saved_search"));
  }

  /**
   * Builds the script that fills the visibility combobox. The records are the current user's
   * visible groups, already sorted; from starts at 0 and to equals the full count, so the loop
   * walks the whole list and writes each group as an option object.
   */
  public String getvisibleForGroupData(String prefix, Integer skip) {
    final Iterable<Entity> records = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getVisibleUserGroupsSorted(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The count is taken before building so that to caps the loop at the number of groups.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // The leading "no group" option uses the same me-only or owner-only rule as the rendered
        // input, with an empty id and the flag empty: true.
        final String emptyValue = (EntityOperations.equals(watchFolder, null) || ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder) ? meOnly : ownerOnly);
        {
          // A null or empty label writes no empty option, and first stays true so the first group
          // gets no leading comma.
          if (emptyValue != null && emptyValue.length() > 0) {
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
        }
        // Groups are shown by name, falling back to the localized all-users name when the name
        // property is missing.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity group) {
            return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        // Skipping from.value, which is 0 here, starts at the first group.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // The comma goes before every entry except the first; e.g. an empty option plus groups A
        // and B yields [{empty},{A},{B}], and with no empty label just [{A},{B}].
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If the iterator is exhausted, size is set to from + count, e.g. 0 + 7 groups gives 7,
        // and is marked exact; otherwise size is left at the cap.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        // The array is closed and passed to the combobox widget's update call, found by its widget
        // id.
        builderContext.append("]");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "visibleForGroup"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, EditWatchFolderDialog_HtmlTemplateComponent.this);
    return data;

  }

  /**
   * Same construction as getvisibleForGroupData, targeting the updateableForGroup widget; both
   * lists offer the same visible groups and the same empty option.
   */
  public String getupdateableForGroupData(String prefix, Integer skip) {
    final Iterable<Entity> records = ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).getVisibleUserGroupsSorted(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // The empty label follows the owner rule, so a viewer who does not own the folder sees
        // ownerOnly as the "no group" option in both comboboxes.
        final String emptyValue = (EntityOperations.equals(watchFolder, null) || ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isOwner(watchFolder) ? meOnly : ownerOnly);
        {
          if (emptyValue != null && emptyValue.length() > 0) {
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            first = false;
          }
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity group) {
            return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // The loop, the comma handling and the size bookkeeping match the visibility builder step
        // for step.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("]");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Only the target widget differs from the visibility builder.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "updateableForGroup"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, EditWatchFolderDialog_HtmlTemplateComponent.this);
    return data;

  }

  /**
   * A null left side equals only a null right side; otherwise the left object's equals decides.
   */
  private static boolean nullSafeEquals(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEquals2(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEquals3(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEquals4(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
