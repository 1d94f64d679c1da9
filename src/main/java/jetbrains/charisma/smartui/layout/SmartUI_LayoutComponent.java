/*
 * Renders the full HTML frame of every page and, on workspace pages, the search workspace around
 * the nested page. onEnter must run before renderTemplate: when folderId is present it resolves
 * the folder, runs the nested page's "q" through the request's search request, and builds the
 * pager from "p". The three fields it sets feed the header, search bar, sidebars and issue list.
 * Children are built through childComponent, which reuses a component from the previous render
 * when its child name matches, so each child name must stay unique.
 */
package jetbrains.charisma.smartui.layout;

import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.plugins.AttachTemplates;
import jetbrains.charisma.service.RecentSearchesContainer;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The page of the application: the header, the page, the footer. The issue list pages (Issues, Search, Tag: they
 * pass folderId) get the workspace around the page: the search bar, the sidebars and the issue list of the folder
 * and query, with their paging, and the view settings dialog (loaded when shown).
 * Parameters: title, folderId, query.
 */
public class SmartUI_LayoutComponent extends LayoutComponent {
  /**
   * These three fields are set only by onEnter on workspace pages; on other pages they remain null
   * and the header receives nulls.
   */
  private Entity folder;
  private FilterData filterData;
  private PagerInfo pagerInfo;

  public SmartUI_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "SmartUI", templateParameters);
  }

  protected void onEnter() {
    if (isWorkspace()) {
      Map<String, Object> page = getNestedTemplateComponent().getTemplateParameters();
      // folderId is read from the layout's parameters, while the query and page number come from
      // the nested page's parameters.
      folder = IssueFolderUtil.findById((String) getTemplateParameters().get("folderId"));
      // The search runs even when "q" is null; only the recent-search record below needs a query.
      filterData = IssueRequestDataHolder.get().getSearchRequest().search((String) page.get("q"), folder);
      if (page.get("q") != null) {
        ((RecentSearchesContainer) ServiceLocator.getBean("recentSearchesContainer")).addSearchQueryAsync(filterData.getUser(), (String) page.get("q"));
      }
      // "p" may be absent, and the Integer is passed as is, null included.
      pagerInfo = new PagerInfo(filterData, (Integer) page.get("p"));
    }
  }

  private boolean isWorkspace() {
    // A workspace page is marked by the presence of the key alone, even if its value is null.
    return getTemplateParameters().containsKey("folderId");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Error_LayoutComponent.renderHead(builderContext, getTemplateParameters().get("title"), "smartui");
    Map<String, Object> headerParameters = TemplateComponent.newParamsMap();
    headerParameters.put("folder", folder);
    headerParameters.put("query", (String) getNestedTemplateComponent().getTemplateParameters().get("q"));
    headerParameters.put("pagerInfo", pagerInfo);
    // The header is built on every page, so it has to accept a null folder and pager.
    buildChild("HeaderNew", "hdr", headerParameters, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Workspace pages wrap the nested page in the search layout; other pages render it directly
    // inside the content div.
    if (isWorkspace()) {
      renderWorkspace(builderContext);
    } else {
      renderNestedTemplate(builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    buildChild("FooterContent", "ftr", TemplateComponent.newParamsMap(), builderContext);
    buildChild("CustomShortcutsLoader", "csl", TemplateComponent.newParamsMap(), builderContext);
    buildChild("BrowserChecker", "bc", TemplateComponent.newParamsMap(), builderContext);
    // This and the decrease below have no matching increase in this method; they return to the
    // indentation that was open before the header, so that body and html close at the right depth.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }

  /**
   * Order matters: search bar first, then the workspace div holding the nested page, the sidebars
   * and the issue list, and finally, outside the workspace div, the view settings dialog and the
   * attach actions.
   */
  private void renderWorkspace(TBuilderContext builderContext) {
    Map<String, Object> page = getNestedTemplateComponent().getTemplateParameters();
    Map<String, Object> searchBarParameters = TemplateComponent.newParamsMap();
    searchBarParameters.put("filterData", filterData);
    searchBarParameters.put("pagerInfo", pagerInfo);
    searchBarParameters.put("folder", folder);
    searchBarParameters.put("q", (String) page.get("q"));
    // The dialog is looked up only when invoked, since the sidebars that hold it are created later
    // in this method; the path goes nested page, "sb", "s", "ewfd".
    searchBarParameters.put("editFolderDialog", new _FunctionTypes._return_P0_E0<TemplateComponent>() {
      public TemplateComponent invoke() {
        // the dialog lives in the saved searches sidebar
        return getChildrenTemplateComponents(getChildrenTemplateComponents(getChildrenTemplateComponents(getNestedTemplateComponent()).get("sb")).get("s")).get("ewfd");
      }
    });
    // Kept as final so the save-or-delete callback below can refresh it.
    final TemplateComponent searchBar = buildChild("SearchBar", "sbar", searchBarParameters, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"workspace\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    renderNestedTemplate(builderContext);
    Map<String, Object> sidebarsParameters = TemplateComponent.newParamsMap();
    sidebarsParameters.put("filterData", filterData);
    sidebarsParameters.put("pagerInfo", pagerInfo);
    // After a watch folder is saved or deleted, a refresh of the search bar is added to the
    // command response; the folder argument is not used.
    sidebarsParameters.put("onWatchFolderSaveOrDelete", new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity watchFolder) {
        Widget.addCommandResponseSafe(searchBar, HtmlTemplate.refresh(searchBar));
      }
    });
    // the sidebars belong to the page (SideBarUpdater finds them there as "sb")
    TemplateComponent sidebars = TemplateComponent.create("Sidebars", getNestedTemplateComponent(), "sb", sidebarsParameters);
    // Unlike buildChild, the sidebars are created anew on every render rather than reused, and
    // they are registered under the nested page, not under this layout.
    sidebars.setRefName("sb");
    getNestedTemplateComponent().addChildTemplateComponent(sidebars.getTemplateName(), sidebars);
    TemplateComponent.buildTemplateComponent(sidebars, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"workspace__content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    Map<String, Object> contentParameters = TemplateComponent.newParamsMap();
    contentParameters.put("filterData", filterData);
    contentParameters.put("pagerInfo", pagerInfo);
    // A missing or non-true "f" becomes false.
    contentParameters.put("f", Boolean.TRUE.equals(page.get("f")));
    buildChild("IssuesContent", "ic", contentParameters, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // childComponent is used instead of buildChild so that the wrapper is set up before the dialog
    // is built.
    TemplateComponent viewSettings = childComponent("ViewSettingsDialog", "vsd", TemplateComponent.newParamsMap(), builderContext);
    // The wrapper is created around the dialog and not stored; its shouldRenderUnWrapped always
    // returns false.
    new AbstractWrapper(viewSettings) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(viewSettings, builderContext);
    // the attach actions of the list's toolbar and of its issues, as the issue page has them
    buildChild(((AttachTemplates) ServiceLocator.getBean("attachTemplates")).getActionsTemplate(), "attachActions", TemplateComponent.newParamsMap(), builderContext);
  }

  private TemplateComponent buildChild(String templateName, String childTemplateName, Map<String, Object> childTemplateParameters, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent = childComponent(templateName, childTemplateName, childTemplateParameters, builderContext);
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    return childTemplateComponent;
  }

  private TemplateComponent childComponent(String templateName, String childTemplateName, Map<String, Object> childTemplateParameters, TBuilderContext builderContext) {
    // Reuses the component from the previous render with this child name; otherwise a new one is
    // created with this layout as its parent.
    TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
    if (childTemplateComponent == null) {
      childTemplateComponent = TemplateComponent.create(templateName, this, childTemplateName, childTemplateParameters);
    } else {
      // A reused component gets the new parameters, so values such as filterData and pagerInfo are
      // fresh on each render.
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName(childTemplateName);
    // Registered under its template name, which is what getChildrenTemplateComponents lookups like
    // "sb" and "ewfd" rely on.
    addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    return childTemplateComponent;
  }
}
