/*
 * Renders the status line above an issue list: a Reports dropdown with report-creation links, one
 * export link per exporter and an "issues in HTML" link, then the found-issues count, sorting text
 * with links, and a save-search link. The before-render handler reads the "filterData" and
 * "pagerInfo" template parameters and the current user, and stores canSaveSearch, sort, isGuest
 * and hasResults. onEnter builds queryString from the folder's projects and the input query.
 * renderTemplate reads these fields to mark menu items disabled and to choose what to emit. The
 * click handlers check the same flags as the before-render handler last set them, and answer with
 * redirects, dialogs or error messages.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.ReportSettings;
import jetbrains.charisma.plugins.YoutrackReportRenderingSettings;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.viewSettings.SettingsType;
import jetbrains.charisma.smartui.viewSettings.ViewSettingsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.reports.DataExporter;
import jetbrains.youtrack.api.reports.DataExporterFactory;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class StatusLine_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True only when the user has CREATE_WATCH_FOLDER, is not a guest, filterData is present and the
   * query has no parse errors. It gates the save-search link and its handler, and it adds the
   * reports-disabled class to every report-creation menu item.
   */
  private boolean canSaveSearch;
  /**
   * The filter's sort properties, copied into a list before each render. An empty list means the
   * results are ordered by relevance, both in getSortByString and in the links offered by
   * renderTemplate.
   */
  private Iterable<SortProperty> sort;
  private boolean isGuest;
  /**
   * True when the pager's issue DTO is not empty. Render uses it to disable the export and HTML
   * links, and their click handlers return without acting when it is false.
   */
  private boolean hasResults;
  private String baseUrl;
  /**
   * Query part built by onEnter: a projectId/projectName pair for each project of the folder, plus
   * q. Each report menu item appends it to its URL.
   */
  private String queryString;

  /**
   * The constructors differ only in which of controller and parent they pass to TemplateComponent,
   * using null for the other. Those without a name use the template name "StatusLine".
   */
  public StatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public StatusLine_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StatusLine", templateParameters);
  }

  public StatusLine_HtmlTemplateComponent() {
    super(null, null, "StatusLine");
  }

  /**
   * Sets the before-render handler that computes the shared flags. It also binds one click handler
   * to each of the widgets showReleaseNotes, export, sortByLink and saveSearchLink, looked up by
   * the event name each widget gives for "click".
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The list copy lets render and getSortByString walk the sort several times without going
        // back to the filter.
        StatusLine_HtmlTemplateComponent.this.sort = Sequence.fromIterable(((FilterData) getTemplateParameters().get("filterData")).getSort()).toListSequence();
        Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
        // All four conditions must hold. For example, a permitted non-guest user whose query has
        // one parse error still gets canSaveSearch false, which hides the save link and disables
        // every report-creation item.
        StatusLine_HtmlTemplateComponent.this.canSaveSearch = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, user) && !((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).isGuest(user) && (FilterData) getTemplateParameters().get("filterData") != null && Sequence.fromIterable(((FilterData) getTemplateParameters().get("filterData")).getParseErrors()).isEmpty();
        StatusLine_HtmlTemplateComponent.this.isGuest = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(user, "User")).isGuest(user);
        // Only emptiness is checked, not the total size. A page with no issues therefore disables
        // export and the HTML link even if the pager reports a total.
        StatusLine_HtmlTemplateComponent.this.hasResults = ((PagerInfo) ((PagerInfo) getTemplateParameters().get("pagerInfo"))).getIssuesDTO().isNotEmpty();
      }
    };

    this.addEventHandler(new TemplateEventHandler(this.getWidget("showReleaseNotes").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same condition render uses to mark this link reports-disabled, so a click on a disabled
        // link does nothing.
        if (hasResults) {
          HttpSession session = BaseApplication.getRequest().getSession();
          // Stays empty when the request has no session, and the redirect then carries an empty
          // token.
          String token = "";
          // one-time token stored in the session under its id and passed to the release notes page
          if (session != null) {
            token = UUID.randomUUID().toString();
            session.setAttribute(session.getId(), token);
          }

          EntityOperations.equals(((UserProfileService) ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getDetailLevel(), DetailLevelImpl.DESCRIPTION.get());
          String folderId;
          // Hidden special folders give a null folderId, so the release notes URL then carries
          // only the query and the token.
          if (SpecialFolders.isHidden(((FilterData) getTemplateParameters().get("filterData")).getFolder())) {
            folderId = null;
          } else {
            folderId = SpecialFolders.getFqFolderId(((FilterData) getTemplateParameters().get("filterData")).getFolder());
          }
          String inputQuery = ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery();
          // Redirects to the ReleaseNotes template, passing the folder id, the raw input query as
          // q, and the session token, each converted by the type convert manager.
          Widget.addCommandResponseSafe(StatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(StatusLine_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("ReleaseNotes", "folderId", new QueryParameter("folderId", folderId, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", inputQuery, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("token", token, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        }
      }
    }));

    this.addEventHandler(new TemplateEventHandler(this.getWidget("export").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Mirrors the render rule that marks export links disabled for guests or when there are no
        // results.
        if (!(isGuest) && hasResults) {
          Entity folder = ((FilterData) getTemplateParameters().get("filterData")).getFolder();
          String query = ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery();
          // The mime type is event parameter 0, which the client takes from the p0 attribute
          // render writes on each exporter link. Clicking the link for one exporter therefore
          // exports in that exporter's mime type.
          Widget.addCommandResponseSafe(StatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(StatusLine_HtmlTemplateComponent.this, UrlUtil.getActionUrl("Export", "exportQuery", true, true, new QueryParameter("folderId", SpecialFolders.getFqFolderId(folder), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("query", query, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("mime", HtmlComponentUtil.<String>getParameter(0, String.class), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        }
      }
    }));

    this.addEventHandler(new TemplateEventHandler(this.getWidget("sortByLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final FilterData filterData = (FilterData) getTemplateParameters().get("filterData");
        // Opens the view settings dialog on its sort page. The callback gets the chosen field
        // sorts and whether the user dropped the custom order.
        ViewSettingsDialog_HtmlTemplateComponent.find(StatusLine_HtmlTemplateComponent.this).showDlg(SettingsType.SORT, filterData, new _FunctionTypes._void_P2_E0<Iterable<FieldSort>, Boolean>() {
          public void invoke(Iterable<FieldSort> sorts, Boolean customOrderRemoved) {
            if (customOrderRemoved) {
              // The reset runs before setSort, so the URL built from setSort's result reflects the
              // filter after the custom order is removed.
              filterData.resetOrder();
            }
            // Redirects to the folder's URL with the new sort instead of re-rendering in place.
            Widget.addCommandResponseSafe(StatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(StatusLine_HtmlTemplateComponent.this, SpecialFolders.getUrl(filterData.getFolder(), filterData.setSort(sorts))));
          }
        });
      }
    }));

    this.addEventHandler(new TemplateEventHandler(this.getWidget("saveSearchLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (canSaveSearch) {
          // The query is read from the parent component's widget whose name comes from the
          // "searchField" parameter. isEmpty treats only null and "" as empty, so a query of
          // spaces still goes on to saveSearch.
          if (isEmpty((String) ControllerOperations.<String>getLabeledInputValue(getParentTemplateComponent().getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class))) {
            Widget.addCommandResponseSafe(StatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessageDefault(StatusLine_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Can_t_save_empty_search")));
          } else {
            ((EditWatchFolderDialog_HtmlTemplateComponent) ((_FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent>) getTemplateParameters().get("editFolderDialog")).invoke()).saveSearch(((FilterData) getTemplateParameters().get("filterData")).getFolder(), (String) ControllerOperations.<String>getLabeledInputValue(getParentTemplateComponent().getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class));
          }
        }
      }
    }));
  }

  /**
   * Runs before rendering and fills queryString for the report menu links. baseUrl is also
   * refreshed here from the root URI.
   */
  protected void onEnter() {
    baseUrl = UrlUtil.getRootURI();
    final UrlUtil.Url url = new UrlUtil.Url();
    // With no folder, no project parameters are added and queryString can hold at most q.
    if (!(EntityOperations.equals(((FilterData) getTemplateParameters().get("filterData")).getFolder(), null))) {
      // Every project the folder's query covers adds one projectId (its shortName) and one
      // projectName. A folder spanning two projects adds four parameters, as two pairs in
      // iteration order.
      Iterable<Entity> queryProjects = ((IssueFolderImpl) DnqUtils.<IssueFolderImpl>getPersistentClassInstance(((FilterData) getTemplateParameters().get("filterData")).getFolder(), "IssueFolder")).getQueryProjects(((FilterData) getTemplateParameters().get("filterData")).getFolder());
      Sequence.fromIterable(queryProjects).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          url.addQueryParameter("projectId", PrimitiveAssociationSemantics.<String>get(it, "shortName", String.class, null));
          // A project with no name falls back to IssueFolderImpl.getNullName().
          url.addQueryParameter("projectName", PrimitiveAssociationSemantics.<String>get(it, "name", String.class, IssueFolderImpl.getNullName()));
        }
      });
    }
    // Trimming turns "  bug " into "bug". A blank query trims to "", which is not null and is
    // still added as q. Only a null input query omits q.
    String q = trim(((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery());
    if (q != null) {
      url.addQueryParameter("q", q);
    }
    queryString = url.toString();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id defaults to the full labeled name of "statusLine" unless an "id" parameter is
    // given. It is also registered as the refresh target, so a partial refresh replaces this whole
    // div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusLine"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statusLine"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusLine"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reports"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reports"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button reports-dropdown\"");
    builderContext.append(" yt-analytics=\"reports_create-new-dropdown:expand_stateful\"");
    builderContext.append(" data-toggle-onclick=\"true\" data-open-left=\"true\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Reports", builderContext);
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down ring-font-icon_caret-down_indented yt-icon_caret-down\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One menu item per report rendering setting. Each item's id includes the report type, so
    // items with different types get distinct ids under the same widget name.
    for (YoutrackReportRenderingSettings item : ((ReportSettings) ServiceLocator.getBean("youtrackReportSettingsList")).getAllSettingsList()) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewReportButton"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(item.getType())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewReportButton"), item.getType())));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // Report creation is disabled whenever saving a search is not allowed. The class attribute
      // still gets " reports-menu-create".
      if (!(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canSaveSearch)) {
        builderContext.append("reports-disabled");
      }
      builderContext.append(" reports-menu-create\"");
      builderContext.append(" yt-analytics=\"reports_creating-form-open:click_stateful\"");
      builderContext.append(" href=\"");
      // The report supplies its own URL, given the queryString from onEnter, and the result is
      // HTML-escaped for the href attribute.
      builderContext.append(HtmlStringUtil.html(item.getMenuItemUrl(queryString)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getReportMenuItemText(item));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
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
    // One menu item per exporter from the exporter factory. The p0 attribute and the id suffix
    // both carry the exporter's mime type, which the export click handler reads back as parameter
    // 0.
    for (DataExporter exporter : ((DataExporterFactory) ServiceLocator.getBean("dataExporterFactory")).getAll()) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("export"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(exporter.getMimeType())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("export"), exporter.getMimeType())));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // Same condition as the export handler's guard, so the styling matches what a click will do.
      if (((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isGuest || !(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasResults)) {
        builderContext.append("reports-disabled");
      }
      builderContext.append("\"");
      builderContext.append(" yt-analytics=\"");
      // The analytics label embeds the exporter id, giving each export type its own label.
      builderContext.append(HtmlStringUtil.html(("issues_" + exporter.getId() + "-export:click_stateful")));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(exporter.getLocalizedName()));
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
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showReleaseNotes"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleaseNotes"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // Disabled without results, matching the showReleaseNotes handler's guard.
    if (!(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasResults)) {
      builderContext.append("reports-disabled");
    }
    builderContext.append("\"");
    builderContext.append(" yt-analytics=\"issues_html-export:click_stateful\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Issues_in_HTML", builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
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
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesFound"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesFound"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issuesFound\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The count text can hold markup. getIssuesCountString wraps an inexact count in an action
    // link, so it is appended without escaping.
    builderContext.append(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssuesCountString(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // Sort information appears only when more than one issue was found. With 0 or 1 result,
    // neither the sort description nor the sort links are rendered.
    if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() > 1) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortByLink"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortByLink"))));
          builderContext.append("\"");
          builderContext.append(" class=\"action\"");
          builderContext.append(" yt-analytics=\"search:sortByClick\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSortByString());
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      });
      // An empty sort means relevance ordering. A "sort by updated" link is offered unless the
      // filter looks like a text search.
      if (Sequence.fromIterable(sort).isEmpty()) {
        if (!(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).hasLooksLikeSearch())) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.SortByUpdated.{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortByUpdated"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortByUpdated"))));
              builderContext.append("\"");
              builderContext.append(" class=\"action\"");
              builderContext.append(" yt-analytics=\"search:sortByUpdated\"");
              builderContext.append(" href=\"javascript:void(0)\">Sort by updated.</a>");
            }
          });
        }
      } else if (((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).canSwitchToSortingByRelevance()) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.SortByRelevance.{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortByRelevance"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortByRelevance"))));
            builderContext.append("\"");
            builderContext.append(" class=\"action\"");
            builderContext.append(" yt-analytics=\"search:sortByRelevance\"");
            builderContext.append(" href=\"javascript:void(0)\">Sort by relevance.</a>");
          }
        });
      }
    }
    builderContext.appendIndent();
    // The save link is emitted only when canSaveSearch. Its handler checks the same flag, and the
    // literal period after the anchor ends the sentence.
    if (canSaveSearch) {
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveSearchLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId(("id"), builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveSearchLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Save_this_search_1", builderContext)));
      builderContext.append("\"");
      builderContext.append(" class=\"search-panel__save-search yt-link-action\"");
      builderContext.append(" yt-analytics=\"search:saveSearchClick\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Save_search", builderContext);
      builderContext.append("</a>.");
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Picks one of four localized messages: hierarchy mode or not, crossed with whether the pager's
   * total is exact. For an inexact total of 50, the message gets a "50+" action link in place of a
   * plain number.
   */
  public String getIssuesCountString(final PagerInfo pagerInfo) {
    // Hierarchy mode is read from request data. In that mode the messages speak of related or
    // relevant issues instead of plain issues.
    if (IssueRequestDataHolder.get().isHierarchyMode()) {
      if (pagerInfo.isExactTotalSize()) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Found_{0}_related_issues", builderContext, pagerInfo.getTotalSize());
          }
        }, false);
      } else {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Found_{count}{plus}_relevant_issues", builderContext, pagerInfo.getTotalSize(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                // The count is HTML-escaped and followed by a literal "+" inside the anchor,
                // marking the total as a lower bound.
                builderContext.append("<a class=\"action\" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(Integer.valueOf(pagerInfo.getTotalSize())));
                builderContext.append("+</a>");
              }
            });
          }
        }, false);
      }
    } else {
      if (pagerInfo.isExactTotalSize()) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Found_{0}_issues", builderContext, pagerInfo.getTotalSize());
          }
        }, false);
      } else {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Found_{count}{plus}_issues", builderContext, pagerInfo.getTotalSize(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a class=\"action\" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(Integer.valueOf(pagerInfo.getTotalSize())));
                builderContext.append("+</a>");
              }
            });
          }
        }, false);
      }
    }
  }

  /**
   * Builds the sort description used as the sortByLink text. It starts with a localized prefix,
   * names each sort property in order, and ends with '.'.
   */
  private String getSortByString() {
    StringBuilder builder = new StringBuilder(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatusLine.The_results_are_sorted_by"));
    // No sort properties means relevance ordering, so only the localized word for relevance
    // follows the prefix.
    if (Sequence.fromIterable(sort).isEmpty()) {
      builder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatusLine.relevance"));
    } else {
      boolean first = true;
      for (SortProperty it : Sequence.fromIterable(sort)) {
        // The "StatusLine." message is placed between entries only, never before the first. Two
        // field sorts give: prefix, field one and its direction, separator, field two and its
        // direction, then '.'.
        if (first) {
          first = false;
        } else {
          builder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatusLine."));
        }
        // A FieldSort contributes its field's sort name followed by its direction string. Any
        // other sort property is shown as the localized custom order text.
        if (it instanceof FieldSort) {
          FieldSort fieldSort = (FieldSort) it;
          builder.append(fieldSort.getField().getSortName());
          builder.append(fieldSort.getSortDirectionString());
        } else {
          builder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatusLine.custom_order"));
        }
      }
    }
    builder.append('.');
    return builder.toString();
  }

  /**
   * Menu item text comes from a localized template filled with the report type's display name.
   * renderTemplate appends it unescaped.
   */
  private String getReportMenuItemText(YoutrackReportRenderingSettings settings) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatusLine.Create_{report_type}", settings.getTypeDisplayName());
  }

  /**
   * Whitespace-only strings are not empty here. The save-search check therefore accepts a query of
   * spaces.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * Null passes through unchanged, which lets onEnter use null to mean "no q parameter".
   */
  public static String trim(String value) {
    return value == null ? null : value.trim();
  }
}
