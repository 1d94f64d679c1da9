/*
 * Renders the Issues entry of the top menu as an HTML li element with a link to the Issues page.
 * When the user may create watch folders and owns a tag or saved search, it also adds a
 * split-button arrow and a combobox of pinned saved searches and tags. The before-render handler
 * stores that condition in userHasWatchFolder, and renderTemplate reads it to choose the border
 * class and to decide whether the arrow and combobox are written. The combobox's Load event calls
 * getuserWatchFoldersComboData, which turns getWatchFolders' pinned entries into a JavaScript
 * array for the client widget. Its change event redirects to the chosen folder, or shows a message
 * and refreshes when nothing is selected.
 */
package jetbrains.charisma.smartui.userWatchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.workspace.Issues_RootHtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssuesItemAndUserWatchFolders_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled by the before-render handler from userHasWatchFolders and read during renderTemplate,
   * so a render depends on that handler having run first; between renders it keeps the last
   * computed value.
   */
  private boolean userHasWatchFolder;

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssuesItemAndUserWatchFolders", templateParameters);
  }

  public IssuesItemAndUserWatchFolders_HtmlTemplateComponent() {
    super(null, null, "IssuesItemAndUserWatchFolders");
  }

  @Override
  protected void initEventHandlers() {
    // On a combobox change the selected entity is read back from the widget's labeled input, using
    // the id string that getuserWatchFoldersComboData wrote for each item.
    addEventHandler(new TemplateEventHandler(this.getWidget("userWatchFoldersCombo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Entity folder = ((Entity) ControllerOperations.getLabeledInputValue(getWidget((String) ParameterUtil.getParameterString("userWatchFoldersCombo")).getWidgetId(), Entity.class));
        if (!(EntityOperations.equals(folder, null))) {
          // The redirect URL combines the current user's profile filterFolder with the query of
          // the selected folder's ordered issues provider, so the issue list opens with that saved
          // search or tag applied.
          Widget.addCommandResponseSafe(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, SpecialFolders.getUrl(AssociationSemantics.getToOne(AssociationSemantics.getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "profile"), "filterFolder"), IssueFolderUtil.getOrderedIssuesProvider(folder).getQuery())));
        } else {
          // A null selection is reported with the localized "element was removed" message for 3000
          // ms, and the component is then refreshed so the combobox is rebuilt from current data.
          Widget.addCommandResponseSafe(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssuesItemAndUserWatchFolders_TemplateController.Element_was_removed"), 3000));
          Widget.addCommandResponseSafe(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssuesItemAndUserWatchFolders_HtmlTemplateComponent.this));
        }
      }
    }));
    // Recomputed before every render, so permission changes and added or deleted tags and saved
    // searches appear on the next render without any other trigger.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        userHasWatchFolder = userHasWatchFolders();
      }
    };
    addEventHandler(new TemplateEventHandler(this.getWidget("userWatchFoldersCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The client's prefix and skip event parameters are passed on, and the generated script is
        // sent back as a JavaScript eval response that fills the combobox.
        String data = getuserWatchFoldersComboData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory()
          .getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id parameter defaults to this component's full labeled name for issuesListItem. Making
    // it the refresh element id lets HtmlTemplate.refresh in the change handler replace exactly
    // this li.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesListItem"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the element itself, nothing more is written for this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<li");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesListItem"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesListItem")))));
    builderContext.append("\"");

    builderContext.append(" class=\"sb-menu-item sb-toolbar-btn-gr-first\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesBtn"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesBtn")))));
    builderContext.append("\"");

    builderContext.append(" class=\"topmenu-btn sb-border-left3 ");
    // The pressed style is chosen when the page's non-layout root component is the Issues root,
    // that is, when the user is already on the Issues page.
    builderContext.append((((builderContext.getNonLayoutRootTemplateComponent()) instanceof Issues_RootHtmlTemplateComponent) ? "sb-top-btn-pressed" : "sb-top-btn"));
    builderContext.append(" ");
    // The extra left border is added only when the split-button arrow is also written, so the two
    // always appear together.
    builderContext.append(((((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userHasWatchFolder) ?
      "sb-border-left3" :
      ""));
    builderContext.append("\"");

    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId")));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The arrow span and the combobox div are written only for users for whom userHasWatchFolders
    // held at the last before-render step.
    if (((IssuesItemAndUserWatchFolders_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userHasWatchFolder) {
      builderContext.appendIndent();
      builderContext.append("<span");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userWatchFoldersMenu"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersMenu")))));
      builderContext.append("\"");

      builderContext.append(" title=\"");
      // The title is a localized message with the MyWatchFolder key stroke's presentation as its
      // parameter. That presentation is HTML-escaped as a parameter and the whole message is
      // escaped again as an attribute value.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssuesItemAndUserWatchFolders.My_pinned_saved_searches_and_tags_{shortcut}2", builderContext, HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("MyWatchFolder").getPresentation()))));
      builderContext.append("\"");

      builderContext.append(" class=\"topmenu-split-btn\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");

      builderContext.append(" class=\"arrow-d-link\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      // Registers the combobox as an input of this component and reads its posted value. That
      // value is written into _valueId so the client widget shows the current selection.
      Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersCombo"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userWatchFoldersCombo"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userWatchFoldersCombo")))));
      builderContext.append("\"");

      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");

      builderContext.append(" bid=\"");
      // bid ties the combobox to the component id of the enclosing li element.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesListItem"))));
      builderContext.append("\"");

      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The localized label is written after the optional menu markup, so it stays inside the anchor
    // whether or not the menu is present.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
  }

  /**
   * Pinned saved queries come first and pinned tags second; that order is the order of the
   * combobox items.
   */
  public Iterable<Entity> getWatchFolders() {
    return QueryOperations.concat(wherePinned(SavedQueryImpl.getSavedQueries(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())), wherePinned(IssueTagImpl.getTags(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())));
  }

  /**
   * Keeps each entity whose WatchFolder persistent class reports isNotUnpinned for the current
   * user. An empty input returns an empty WatchFolder query without applying the filter.
   */
  private Iterable<Entity> wherePinned(Iterable<Entity> watchFolders) {
    if (!(QueryOperations.isEmpty(watchFolders))) {
      return Sequence.fromIterable(watchFolders).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isNotUnpinned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
        }
      });
    } else {
      return QueryOperations.empty("WatchFolder");
    }
  }

  private boolean userHasWatchFolders() {
    // Three conditions must all hold: the user is not a guest, has CREATE_WATCH_FOLDER, and owns
    // at least one tag or saved search. Owning one counts here even when it is not pinned.
    return !(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest()) && ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) && ((!(QueryOperations.isEmpty(AssociationSemantics.getToMany(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "tags"))) || !(QueryOperations.isEmpty(SavedQueryImpl.getOwn(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())))));
  }

  /**
   * Builds a script of the form "var a = [{text, id, empty}, ...]; cr.findGlobal(id,
   * []).update(a);". With from at 0 and to equal to the record count, the loop writes every pinned
   * folder.
   */
  public String getuserWatchFoldersComboData(String prefix, Integer skip) {
    Iterable<Entity> records = this.getWatchFolders();
    boolean remote = false;
    int step = 20;
    // Wrappers let the anonymous builder below change these counters, which Java locals captured
    // by an inner class could not allow.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The record count is taken once, before the builder runs. For 5 records, size and to are 5
    // and from is 0.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          @Override
          public String invoke(Entity wf) {
            // An item's text is the folder's name property, or IssueFolderImpl's null name when
            // the name is unset.
            return ((String) PrimitiveAssociationSemantics.get(wf, "name", String.class, IssueFolderImpl.getNullName()));
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.<Entity>skip(records, from.value)).iterator();
        // The loop stops after to items even when the iterator has more, which caps the list at
        // the count taken earlier.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // A comma goes before every item except the first, so the array literal stays valid;
          // with no records the script holds "var a = [];".
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Both values sit inside double quotes in the script, so each goes through
          // JsStringUtil.stringLiteral. The id is TypeConvertManager's string form of the entity.
          builderContext.append(JsStringUtil.stringLiteral((renderer).invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // With records left over, size stays at to. Otherwise it becomes from plus count and is
        // exact: for 5 records, count is 5, so size and to are 5 and exactSize is true.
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
        builderContext.append("cr.findGlobal(\"");
        // The combobox widget's id lets the client's findGlobal locate the widget, and update(a)
        // replaces its items with the new array.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "userWatchFoldersCombo"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
