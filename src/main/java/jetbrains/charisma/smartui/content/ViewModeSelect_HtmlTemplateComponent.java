/*
 * Renders the issue-list view-mode switcher: a toggle button showing the active mode, followed by
 * a menu with a tree-view entry and one entry per detail level. onEnter loads the current user's
 * saved search request and bumps a per-user statistics counter for the mode in use. The
 * before-render handler then copies the hierarchy flag and detail level from that request into
 * fields, and renderTemplate reads only those fields. onEnter must therefore run before the
 * handler, which in turn must run before renderTemplate.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.UserSearchRequest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ViewModeSelect_HtmlTemplateComponent extends TemplateComponent {
  private IssueRequestDataHolder dto;
  /**
   * Detail level copied from the search request just before rendering. It drives the button label,
   * the button's data-view-ord and which menu level gets the check mark.
   */
  private Entity detailLevel;
  /**
   * True when tree view is on. The button then shows the tree label with ord 0, and no
   * detail-level item gets a check mark.
   */
  private boolean isHierarchtMode;
  /**
   * Set in onEnter and null until then. The before-render handler dereferences it.
   */
  private UserSearchRequest searchRequest;
  /**
   * Parent-based constructors pass a null action controller, while the controller-based ones pass
   * a null parent unless both are given.
   */
  public ViewModeSelect_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ViewModeSelect_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ViewModeSelect_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ViewModeSelect_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Forms without a parent or controller use the fixed template name "ViewModeSelect".
   */
  public ViewModeSelect_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewModeSelect", templateParameters);
  }
  public ViewModeSelect_HtmlTemplateComponent() {
    super(null, null, "ViewModeSelect");
  }
  protected void initEventHandlers() {
    // Reads searchRequest, so it depends on onEnter having run first for this component.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ViewModeSelect_HtmlTemplateComponent.this.isHierarchtMode = ViewModeSelect_HtmlTemplateComponent.this.searchRequest.isShowHierarchy();
        ViewModeSelect_HtmlTemplateComponent.this.detailLevel = ViewModeSelect_HtmlTemplateComponent.this.searchRequest.getDetailLevel();
      }
    };
  }
  protected void onEnter() {
    // Defaults asLinks to false, so the Boolean cast and unboxing in renderTemplate never meet a
    // null.
    if (getTemplateParameters().get("asLinks") == null) {
      getTemplateParameters().put("asLinks", false);
    }
    // Loads the saved search request for the current user, which holds both the tree flag and the
    // chosen detail level.
    searchRequest = ((UserProfileService)ServiceLocator.getBean("userProfileService")).getSearchRequest(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get());
    // Tree view is counted as its own feature, whatever detail level is stored.
    if (searchRequest.isShowHierarchy()) {
      ((StatisticsService)ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription)ServiceLocator.getBean("featureIssueListTreeView")));
    } else {
      // Picks the counter by the detail level's ord: 10 counts one-line, 20 compact and 30
      // detailed. Any other ord counts nothing.
      switch (((Integer)(PrimitiveAssociationSemantics.get(searchRequest.getDetailLevel(), "ord", Integer.class, null)))) {
        case 10:
          ((StatisticsService)ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription)ServiceLocator.getBean("featureIssueListOneLineView")));
          break;
        case 20:
          ((StatisticsService)ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription)ServiceLocator.getBean("featureIssueListCompactView")));
          break;
        case 30:
          ((StatisticsService)ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription)ServiceLocator.getBean("featureIssueListDetailedView")));
          break;
        default:
      }
    }
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" parameter when given, otherwise the full labeled input name of
    // detailLevelSelect.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detailLevelSelect"));
    // Registers the id as the element to refresh. tryRenderHidden may emit a hidden form and end
    // rendering early.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // The cn attribute carries the reference path of the detailLevelSelect action, so the client
    // can map clicks back to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detailLevelSelect"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detailLevelSelect"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button ring-btn ");
    // With asLinks true, an extra class styles the button as a link. For example, asLinks=false
    // gives class "jt-menu-button ring-btn  view-mode".
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks")) {
      builderContext.append("yt-btn_as-link");
    }
    builderContext.append(" view-mode\"");
    builderContext.append(" data-toggle-onclick=\"true\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"view_active\" data-view-ord=\"");
    // Holds 0 in tree mode, otherwise the detail level's ord (say 30 for detailed). This matches
    // the data-view-ord of the menu item for the same mode.
    builderContext.append(HtmlStringUtil.html(isHierarchtMode ? Integer.valueOf(0) : PrimitiveAssociationSemantics.get(detailLevel, "ord", Integer.class, null)));
    builderContext.append("\"></span>");
    builderContext.appendNewLine();
    // The button label is the localized tree-view text in tree mode, otherwise the detail level's
    // title.
    if (isHierarchtMode) {
      builderContext.append(HtmlStringUtil.html(((ViewModeSelect_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTreeviewTooltip()));
    } else {
      builderContext.append(HtmlStringUtil.html(((DetailLevelImpl)DnqUtils.getPersistentClassInstance(detailLevel, "DetailLevel")).getTitle(detailLevel)));
    }
    builderContext.appendIndent();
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
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showHierarchy"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showHierarchy"))));
    builderContext.append("\"");
    builderContext.append(" class=\"view hierarchy-mode\"");
    // The tree entry always uses ord 0, the same value the button shows when tree mode is on.
    builderContext.append(" data-view-ord=\"0\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only the tree entry carries a check mark while tree mode is on.
    if (isHierarchtMode) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"check-mark\"></span>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(((ViewModeSelect_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTreeviewTooltip()));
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
    // Emits one menu item per detail level, in the order DetailLevelImpl.getSorted returns.
    for (Entity dl : DetailLevelImpl.getSorted()) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detailLevelLink"));
      builderContext.append("\"");
      // p0 holds the detail level converted to a string by typeConvertManager, passed as the
      // parameter of the detailLevelLink action.
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(dl)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Passing dl to checkId gives each repeated link its own id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detailLevelLink"), dl)));
      builderContext.append("\"");
      builderContext.append(" class=\"sb-change-dl-btn view\"");
      builderContext.append(" data-view-ord=\"");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(dl, "ord", Integer.class, null)));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Marks the stored level only outside tree mode, so the tree entry and a level item are
      // never marked together.
      if (EntityOperations.equals(dl, detailLevel) && !(isHierarchtMode)) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"check-mark\"></span>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((DetailLevelImpl)DnqUtils.getPersistentClassInstance(dl, "DetailLevel")).getTitle(dl)));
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }
  /**
   * Localized text for the tree view, used both as the menu entry text and as the button label in
   * tree mode.
   */
  public String getTreeviewTooltip() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TopToolbar.Tree_view", new Object[]{});
  }
}
