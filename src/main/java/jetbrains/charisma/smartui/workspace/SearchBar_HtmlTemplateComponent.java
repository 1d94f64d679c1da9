/*
 * Renders the issue search panel and handles its client events. The panel holds a folder combobox,
 * a query input with a recent-searches dropdown, clear, move-query and edit controls, and an
 * optional status line. A before-render handler derives the query text, the current folder and two
 * permission flags from the template parameters. renderTemplate and the later click handlers read
 * those fields, so a handler acts on the values from the last render. Handlers answer with
 * redirects or with JavaScript strings, built through ContentBuilder, for the browser to evaluate.
 * The sl status-line child is built in both renderTemplate and doBuildComponentTree under the same
 * condition.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.service.RecentSearchesContainer;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.env.ReadonlyTransactionException;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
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
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.textindex.TextIndexManagerCompat;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class SearchBar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Text shown in the search input. It comes from the filter's input query when filterData is
   * given, otherwise from the q parameter, otherwise it is an empty string. append$Query and
   * set$Query also write it.
   */
  private String query;
  /**
   * True only for a signed-in user with the watch-folder creation permission, and only when
   * filterData is present and its parse produced no errors.
   */
  private boolean canSaveSearch;
  /**
   * True only for a signed-in user when issueFolder is non-null, explicit and updatable by that
   * user. It gates both the rendering of the edit link and that link's click handler.
   */
  private boolean canEditSavedSearch;
  /**
   * Folder the search runs in, taken from filterData when present and otherwise from the folder
   * parameter; it may be null. The putQuery handler and the JavaScript setup at the end of
   * renderTemplate both read it.
   */
  private Entity issueFolder;

  /**
   * The constructors differ only in what they pass to the base: an action controller, a parent
   * component, a template name and parameters. Any missing argument is passed as null, and the two
   * constructors without a name use SearchBar.
   */
  public SearchBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SearchBar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SearchBar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchBar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchBar", templateParameters);
  }

  public SearchBar_HtmlTemplateComponent() {
    super(null, null, "SearchBar");
  }

  // method: initEventHandlers
  protected void initEventHandlers() {
    // Recomputes all four fields from the template parameters. query and issueFolder are assigned
    // first because the canEditSavedSearch expression reads issueFolder.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // filterData takes precedence over q. Example: with no filterData and no q, query becomes
        // "" rather than null, so later isEmpty and isNotEmpty checks treat it as empty.
        query = (getTemplateParameters().get("filterData") == null ? getTemplateParameters().get("q") == null ? "" : (String) getTemplateParameters().get("q") : ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery());
        issueFolder = (getTemplateParameters().get("filterData") == null ? (Entity) getTemplateParameters().get("folder") : ((FilterData) getTemplateParameters().get("filterData")).getFolder());
        // The guest check comes first and && short-circuits, so no permission lookup runs for
        // guests. The parse-error check runs only after filterData is known to be non-null, so its
        // cast cannot see null.
        canSaveSearch = !((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest() && ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) && getTemplateParameters().get("filterData") != null && Sequence.fromIterable(((FilterData) getTemplateParameters().get("filterData")).getParseErrors()).isEmpty();
        // The null check on issueFolder comes before the two getPersistentClassInstance casts, so
        // those casts only ever receive a folder entity.
        canEditSavedSearch = !((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest() && !EntityOperations.equals(issueFolder, null) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(issueFolder, "IssueFolder")).isExplicit(issueFolder) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(issueFolder, "IssueFolder")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issueFolder);
      }
    };
    // Click on the move-query button. It redirects to the Issues page with the folder's own query
    // plus the typed text as q, and does nothing when issueFolder is null.
    addEventHandler(new TemplateEventHandler(getWidget("putQuery").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // issueFolder holds the folder from the last render, not the value currently posted by the
        // combobox.
        final Entity currentFolder = issueFolder;
        if (!(EntityOperations.equals(currentFolder, null))) {
          // Clears the filterFolder link on the current user's profile before the redirect is
          // queued.
          DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "profile"), "filterFolder", null);
          // Reads the posted search-field text and strips trailing spaces, tabs and line breaks.
          // StringUtils.stripEnd returns null for null input, and that case is handled on the next
          // line.
          String searchBoxContent = StringUtils.stripEnd((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class), " \n\r\t");
          // Guarantees a leading separator. Example: a folder query "project: A" with input "#Bug
          // " becomes "#Bug", then " #Bug", so q is "project: A #Bug". An input already starting
          // with a space is kept as is. An empty input becomes " ", and a null input becomes "",
          // leaving q as just the folder query.
          searchBoxContent = (searchBoxContent == null ? "" : (searchBoxContent.startsWith(" ") ? searchBoxContent : " " + searchBoxContent));
          // The redirect URL targets the Issues template keyed by folderId, with the q value
          // converted through the typeConvertManager bean.
          Widget.addCommandResponseSafe(SearchBar_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(SearchBar_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", IssueFolderUtil.getOrderedIssuesProvider(issueFolder).getQuery() + searchBoxContent, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        }
      }
    }));
    // Click on the edit link, which opens the dialog produced by the editFolderDialog factory
    // parameter for filterData's folder. The second function passes canEditSavedSearch to the
    // handler as its condition, the same flag that decides whether the link is rendered.
    addEventHandler(new TemplateEventHandler(getWidget("editSearchLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Without filterData there is no folder to hand to the dialog, so the click does nothing.
        if (getTemplateParameters().get("filterData") != null) {
          ((EditWatchFolderDialog_HtmlTemplateComponent) ((_FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent>) getTemplateParameters().get("editFolderDialog")).invoke()).showDlg(((FilterData) getTemplateParameters().get("filterData")).getFolder());
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return canEditSavedSearch;
      }
    }));
    // Load event of the folder combobox. It builds the folder list as a JavaScript snippet and
    // returns it as an eval response.
    addEventHandler(new TemplateEventHandler(getWidget("filterFolder").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = SearchBar_HtmlTemplateComponent.this.getfilterFolderData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Entry point for changeContext. The client reaches it through the methodCall_changeContext
    // event path, with the chosen folder passed in the __param__folder parameter.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_changeContext")) {
      public void handle() {
        changeContext(ControllerOperations.<Entity>getEventParameter("__param__folder", Entity.class));
      }

    });
  }

  // property$setter: $Query
  public SearchBar_HtmlTemplateComponent append$Query(String query) {
    // Fluent setter that overwrites query and returns this component, so calls can be chained.
    this.query = query;
    return this;
  }

  // method: onEnter
  protected void onEnter() {
    // Only when filterData is present and its filter has text-search terms does the code check the
    // text index and possibly show a progress warning.
    if (getTemplateParameters().get("filterData") != null && Sequence.fromIterable(((FilterData) getTemplateParameters().get("filterData")).getFilter().getTextSearch(null)).isNotEmpty()) {
      int pendingDocs = ((TextIndexManagerCompat) ServiceLocator.getBean("textIndexManager")).pendingDocs();
      // The warning appears only when more than 100 documents are still waiting to be indexed.
      if (pendingDocs > 100) {
        // Estimates the total document count as the rough issue count plus the rough user count.
        // If pendingDocs exceeds that estimate, pendingDocs is used instead, so the completed
        // share is never negative. Because pendingDocs is over 100 here, totalDocs is too, and the
        // division below is never by zero.
        int totalDocs = QueryOperations.roughSize(QueryOperations.queryGetAll("Issue")) + QueryOperations.roughSize(UserImpl.all());
        totalDocs = (pendingDocs > totalDocs ? pendingDocs : totalDocs);
        // Example: 300 pending, 800 issues and 200 users give a total of 1000, so (1000 - 300) *
        // 100 / 1000 = 70 percent. With 1500 pending the total becomes 1500 and the message shows
        // 0. The integer division truncates, so 2/3 shows as 66.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInlineSystemMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Text_index_building_is_in_progress_search_results_may_be_inaccurate_{0}%_completed", (totalDocs - pendingDocs) * 100 / totalDocs)));
      }
    }
  }

  // template: SearchBar
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // spContainer is registered as this component's refresh element. When tryRenderHidden reports
    // that it handled the render, none of the markup below is written.
    String id = ParameterUtil.getParameterString("spContainer");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("spContainer")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // element: searchPanel
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel search-panel ");
    // Adds the optional css parameter to the panel's class list, or nothing when that parameter is
    // absent.
    builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") != null ? (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") : "");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-west search-west\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"panel ");
    // Adds the wf-can-edit class to the folder panel only when canEditSavedSearch is true.
    if (((SearchBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditSavedSearch) {
      builderContext.append("wf-can-edit");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Registers the combobox value under its posted parameter name, seeded from getInitialFolder,
    // and renders the returned entity. The result may be null, which selects the Everything label
    // below.
    Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((SearchBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getInitialFolder()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder"), true), false);
    builderContext.appendIndent();
    // element: filterFolder
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterFolder"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder"))));
    builderContext.append("\"");
    // Both _valueId and valueId carry the TypeConverterUtil string form of value.
    builderContext.append(" class=\"combobox selectProject\" customClass=\"selectProject\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\" nocircle=\"true\"");
    builderContext.append("><div class=\"inputWrapper\"><input tabindex=\"");
    // The folder input gets tabindex 1 and the search field gets 2, so the combobox comes first in
    // keyboard order.
    builderContext.append(HtmlStringUtil.html(1));
    builderContext.append("\" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // A null value gets the empty class and the localized Everything label instead of a folder
    // name.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // For a non-null folder the label comes from SpecialFolders.getDisplayName, with the localized
    // Everything text as its second argument.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Folders.Everything") : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity f) {
        return SpecialFolders.getDisplayName(f, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Folders.Everything"));
      }
    }.invoke(value))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a>");
    builderContext.append("</div>");
    builderContext.appendNewLine();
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
    builderContext.append("<div class=\"jt-bl-center search-center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // element: searchSubmit
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchSubmit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchSubmit"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Search", builderContext)));
    builderContext.append("\"");
    builderContext.append(" class=\"search-panel__search-btn\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_search ring-input_icon__span search-panel__search-ico\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("spContainer_toggler")));
    builderContext.append("\" class=\"search-panel__suggest-selector\" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Show_recent_searches", builderContext)));
    builderContext.append("\" class=\"search-panel__suggest-selector__in\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Collects client script into the JavaScript content block. The script binds the toggler link
    // so that it toggles the showRecentSearch class on spContainer, and the class name is written
    // through a buffer escaped as a string literal.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("Webr.component.ClassToggler.bind(\"spContainer_toggler\", \"spContainer\", \"");
    builderContext.saveBuffer();
    builderContext.append("showRecentSearch");
    builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    builderContext.append("\", true, null, null);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // element: clearSearchLink
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearSearchLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearSearchLink"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Clear_search_input", builderContext)));
    builderContext.append("\"");
    builderContext.append(" class=\"search-panel__clear-search\"");
    builderContext.append(" style=\"display: ");
    // The clear button is shown only when filterData is present and query is non-empty; otherwise
    // it is written with display none.
    builderContext.append(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData") != null && !(isEmpty(((SearchBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).query)) ? "block" : "none");
    builderContext.append("\"");
    builderContext.append(" yt-analytics=\"searchfield_clear-btn:click_stateful\"");
    builderContext.append(">&times;</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // element: saveQueryBtn
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveQueryBtn"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveQueryBtn"))));
    builderContext.append("\"");
    builderContext.append(" class=\"search-panel-input\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // element: searchField
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(2));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input input-text searchQueryText\"");
    builderContext.append(" placeholder=\"");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchBar.Enter_search_request", builderContext);
    builderContext.append("\"");
    builderContext.append(" type=\"text\" value=\"");
    // Registers the input with query as its initial value under the posted searchField name, then
    // HTML-escapes the returned value into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((SearchBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).query), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("recentSearches")));
    builderContext.append("\" class=\"recent-search\">");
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
    builderContext.append("<div class=\"suggest\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Writes one list item per recent query of the current user, each linking to the Issues page
    // with that text as q. With no recent queries the list element is written empty.
    for (String r : ((RecentSearchesContainer) ServiceLocator.getBean("recentSearchesContainer")).getRecentQueries(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), false)) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"option\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // Both the link URL and the visible text are HTML-escaped, because recent queries are
      // arbitrary user text.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", r, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(r));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // element: putQuery
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("putQuery"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("putQuery"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Move_query_to_the_search_input", builderContext)));
    builderContext.append("\"");
    builderContext.append(" class=\"search-panel__context-btn ");
    // The move-query button is styled disabled when there is no folder or when the folder is a
    // hidden special folder, the same two cases in which getInitialFolder returns null.
    if (EntityOperations.equals(issueFolder, null) || SpecialFolders.isHidden(issueFolder)) {
      builderContext.append("search-panel__context-btn_disabled");
    }
    builderContext.append("\"");
    builderContext.append(" yt-analytics=\"searchfield_put-query:click_stateful\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_chevron-right\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // The edit link is written only when canEditSavedSearch is true, matching the condition
    // attached to its click handler.
    if (((SearchBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditSavedSearch) {
      builderContext.appendIndent();
      // element: editSearchLink
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editSearchLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editSearchLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title uses the tag wording when issueFolder is an IssueTag and the saved-search
      // wording otherwise. The folder name defaults to IssueFolderImpl.getNullName() when it is
      // unset.
      builderContext.append(HtmlStringUtil.html((DnqUtils._instanceOf(((SearchBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueFolder, "IssueTag") ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Edit_tag_{0}", builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((SearchBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueFolder, "name", String.class, IssueFolderImpl.getNullName()))) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Edit_saved_search_{0}", builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((SearchBar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueFolder, "name", String.class, IssueFolderImpl.getNullName()))))));
      builderContext.append("\"");
      builderContext.append(" class=\"search-panel__context-edit-btn action\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"small-edit-ico font-icon icon-pen2\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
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
    builderContext.append("<div class=\"search-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The sl StatusLine child is built only when both filterData and pagerInfo are given. It
    // receives those two values plus the editFolderDialog factory, and doBuildComponentTree uses
    // the same condition and parameters.
    if (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData") != null && builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo") != null) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      childTemplateParameters.put("editFolderDialog", (_FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editFolderDialog"));
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sl";
        // An sl child from the previous build is reused with the new parameters; otherwise a new
        // StatusLine is created with this component as its parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new StatusLine_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created with no controller, no parent and no
        // template name.
        childTemplateComponent = new StatusLine_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("sl");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name before buildTemplateComponent writes its
        // markup into this builder.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // Binds REST behaviour to the search field for the fully qualified id of issueFolder. The
    // widget id and the folder id are both escaped as JavaScript string literals.
    builderContext.append("charisma.RestMethods.bind(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
    builderContext.append("\", []), new charisma.RestMethods(\"");
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getFqFolderId(issueFolder)));
    builderContext.append("\"));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Client-side underlining of the query is set up only when query is non-empty.
    if (isNotEmpty(query)) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("commonController.underlineSearchQuery(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
      builderContext.append("\", []));");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Sets the client search URL for issueFolder and registers the search field with a callback
    // that asks for suggestions. It also turns on the field's change watcher with a delay value of
    // 200.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("commonController.setSearchUrl(\"");
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getUrl(issueFolder, "")));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("commonController.setSearchField(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
    builderContext.append("\", []), function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("charisma.RestMethods.$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
    builderContext.append("\", [])).suggest();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  // build component tree
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same sl StatusLine child as renderTemplate, under the same
    // filterData-and-pagerInfo condition and with the same three parameters. An existing old child
    // is reused when one is found.
    if (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData") != null && builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo") != null) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      childTemplateParameters.put("editFolderDialog", (_FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editFolderDialog"));
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "sl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new StatusLine_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, a standalone StatusLine is created from the parameter map
        // alone.
        childTemplateComponent = new StatusLine_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  // method: changeContext
  private void changeContext(Entity folder) {
    // Stores the chosen folder as the filter folder in the user's general profile. A
    // ReadonlyTransactionException is caught and ignored, so the client script and redirect below
    // are still sent.
    try {
      ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).setFilterFolder(folder);
    } catch (ReadonlyTransactionException e) {
    }
    // The first response disables the search field in the browser. The redirect is queued after
    // it.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
        builderContext.append("\", []).disabled = true;");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    // The posted searchField text is passed to SpecialFolders.getUrl together with the folder, so
    // the redirect URL for the new context is built with the typed query.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, SpecialFolders.getUrl(folder, (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class))));
  }

  /**
   * Returns the folder for the combobox, using the same source precedence as issueFolder. A hidden
   * special folder is returned as null, which makes the combobox show Everything.
   */
  private Entity getInitialFolder() {
    Entity folder = (getTemplateParameters().get("filterData") == null ? (Entity) getTemplateParameters().get("folder") : ((FilterData) getTemplateParameters().get("filterData")).getFolder());
    return (EntityOperations.equals(folder, null) || SpecialFolders.isHidden(folder) ? null : folder);
  }

  /**
   * Sends JavaScript that replaces the search field's text with query, escaped as a string
   * literal, and then calls underline on the field's REST methods.
   */
  public void setSearchFieldValue(final String query) {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
        builderContext.append("\", []).value = \"");
        builderContext.append(JsStringUtil.stringLiteral(query));
        builderContext.append("\";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("charisma.RestMethods.$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "searchField"))));
        builderContext.append("\", [])).underline();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Builds a JavaScript statement that declares array a with one entry per folder from
   * SpecialFolders.getIssueFolders for the current user, preceded by an Everything entry with an
   * empty id. It then calls update(a) on the folder combobox widget.
   */
  public String getfilterFolderData(final String prefix, final Integer skip) {
    Iterable<Entity> records = SpecialFolders.getIssueFolders(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    Wrappers._int size;
    Wrappers._int to;
    Wrappers._int from;
    to = new Wrappers._int();
    size = new Wrappers._int();
    from = new Wrappers._int();
    // from starts at 0 and to starts at the full size, so the loop below can emit every folder.
    Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Folders.Everything");
        // The Everything entry is added only when its localized text is non-empty. first tracks
        // whether a comma must precede the next entry.
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity f) {
            return SpecialFolders.getDisplayName(f, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Folders.Everything"));
          }
        };
        // Iterates the folders after skipping from entries and stops after to entries. Each
        // entry's text is the display name and its id is the TypeConvertManager string form of the
        // entity, both escaped as string literals.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        int count = 0;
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
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If folders remain past the limit, size is set to the limit. Otherwise size and to become
        // from plus the count emitted and exactSize is set true. Example: with 5 folders, from 0
        // and to 5, the iterator ends empty, so size = 0 + 5 = 5.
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
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "filterFolder"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Null-safe accessor that returns null for a null instance.
   */
  public static String get$Query(SearchBar_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.query;
    }
    return null;
  }

  /**
   * Null-safe setter that returns the stored value, or returns null and stores nothing when
   * instance is null.
   */
  public static String set$Query(SearchBar_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.query = value;
      return value;
    }
    return null;
  }

  /**
   * True for null or zero-length strings; a string of spaces counts as non-empty.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Exact negation of isEmpty: true only for a non-null string with at least one character.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
