/*
 * Builds a printable HTML page listing the issues found by a search query, optionally limited to
 * one folder. initTemplateParameters copies folderId and q from the action. onEnter resolves the
 * folder, runs the search into filterData and derives title and backLink. The before-render
 * handler sets compactMode from the request's detail level. renderTemplate writes a header and
 * then one child component per issue, or per top-level hierarchy node. doBuildComponentTree builds
 * the same children without writing output. Both need filterData, so onEnter must run before
 * either of them.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Print_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Page title built in onEnter from the searched folder and query; handed to the layout in
   * fillLayoutParameters, so it is null there if onEnter has not run.
   */
  private String title;
  /**
   * Result of the search in onEnter; read by renderTemplate, doBuildComponentTree, getIssues and
   * getContext.
   */
  private FilterData filterData;
  /**
   * URL of the Issues page with the same folderId and q, used by both header links so leaving the
   * print view keeps the search.
   */
  private String backLink;
  /**
   * True only when the request's detail level equals SUMMARY; recomputed before each render and
   * passed to every child component.
   */
  private boolean compactMode;



  // constructor for parent template components
  public Print_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  // constructor for parent template components
  public Print_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  // constructor for root template components
  public Print_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  // constructor for root template components
  public Print_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // constructor for root template components
  public Print_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Components created without a controller or parent always get the template name "Print".
    super(null, null, "Print", templateParameters);
  }

  // constructor for root template components
  public Print_RootHtmlTemplateComponent() {
    super(null, null, "Print");
  }

  protected void initEventHandlers() {
    // Runs before each render, so a changed detail level on the request is picked up without
    // re-entering.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Print_RootHtmlTemplateComponent.this.compactMode = EntityOperations.equals(IssueRequestDataHolder.get().getSearchRequest().getDetailLevel(), DetailLevelImpl.SUMMARY.get());
      }
    };
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", title);
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Grants access when the current user holds READ_ISSUE or CREATE_ISSUE and is not banned; the
    // user is fetched again from the currentUser service for each check. If neither permission is
    // held, the || short-circuits and isBanned is not evaluated.
    return (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()) || ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) && !((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).isBanned(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  protected void onEnter() {
    // A holder is used because the folder is assigned after declaration yet read inside the
    // anonymous class below, which can only capture final locals.
    Wrappers._T<Entity> folder = new Wrappers._T<Entity>(null);
    // A null or empty folderId skips the lookup and leaves folder null, so the search runs without
    // a folder.
    if (isNotEmpty((String) getTemplateParameters().get("folderId"))) {
      folder.value = IssueFolderUtil.findById((String) getTemplateParameters().get("folderId"));
      ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).checkAccess(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(final Entity it) {
          // The predicate is true only when the folderId lookup found an entity. It is passed to
          // checkAccess with a localized "not found" message that includes the requested id.
          return !EntityOperations.equals(folder.value, null);
        }
      }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrintIssues_RootTemplateController.Project_with_key_{0}_is_not_found", new Object[]{(String) getTemplateParameters().get("folderId")}), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }
    // Searches with the raw q and the possibly null folder; later code reads the folder back from
    // the result, not from the lookup.
    filterData = IssueRequestDataHolder.get().getSearchRequest().search((String) getTemplateParameters().get("q"), folder.value);
    // The title comes from filterData's folder, which may differ from the looked-up one when none
    // was given.
    title = SpecialFolders.getPageTitle(filterData.getFolder(), (String) getTemplateParameters().get("q"));
    // Both parameters are converted through typeConvertManager; a null folderId or q is passed
    // through as is.
    backLink = UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("folderId", (String) getTemplateParameters().get("folderId"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", (String) getTemplateParameters().get("q"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))});
  }

  /**
   * Writes the content div containing the header (logo link, then a link showing folder query and
   * input query), followed by the issue list. Each increaseIndent is matched by a decreaseIndent
   * before its closing tag.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"print__content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"print__header\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<a class=\"print__header_back-link print__header_logo-back-link\" href=\"");
        // The link target is HTML-escaped because it contains the user-supplied q.
        builderContext.append(HtmlStringUtil.html(backLink));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The logo URL comes from the applicationMetaData bean entity, cast to its persistent
        // class.
        builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
        builderContext.append("\"");
        builderContext.append(" height=\"");
        builderContext.append(HtmlStringUtil.html(25));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append("\"");
        builderContext.append(" class=\"print__logo\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"print__query\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<a class=\"print__header_back-link\" href=\"");
          builderContext.append(HtmlStringUtil.html(backLink));
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // Assumes the builder's current component is this instance. getContext ends with a
          // space, so the link text reads as the folder's query followed by the user's query on
          // the next line.
          builderContext.append(HtmlStringUtil.html(((Print_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getContext()));
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(filterData.getFilter().getInputQuery()));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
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
      // The class list always gets a separating space. With compact mode and no hierarchy it
      // becomes "print__issue-list print__issue-list_compact ", and with neither flag
      // "print__issue-list  ".
      builderContext.append("<div class=\"print__issue-list ");
      if (compactMode) {
        builderContext.append("print__issue-list_compact");
      }
      builderContext.append(" ");
      if (IssueRequestDataHolder.get().getSearchRequest().isShowHierarchy()) {
        builderContext.append("print__issue-list_hierarchy");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (IssueRequestDataHolder.get().getSearchRequest().isShowHierarchy()) {
        // Builds a tree from the capped issue list. Only the root's direct children get a child
        // component here, each receiving its whole node.
        for (IssueHierarchyNode hierarchy : IssueHierarchyNode.buildHierarchy(((Print_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssues(), filterData, null).getChildren()) {
          {
            Map<String, Object> childTemplateParameters = TemplateComponent.<String, Object>newParamsMap();
            childTemplateParameters.put("hierarchy", hierarchy);
            childTemplateParameters.put("filterData", filterData);
            childTemplateParameters.put("compactMode", compactMode);
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              // The child name is derived from "i" and the issue, so a component from an earlier
              // render for the same issue is found and reused with fresh parameters instead of
              // being recreated.
              String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{hierarchy.getIssue()});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // With no current component, the child is created detached, with no controller,
              // parent or name.
              childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            // Ref name "i" plus the issue as call parameter identify this child among its
            // siblings.
            childTemplateComponent.setRefName("i");
            childTemplateComponent.setCallParam(hierarchy.getIssue());
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              // Registered under its template name so the next render can find it as an old child.
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            // Flushing after each issue sends output incrementally, matching the controller's
            // streamed output, instead of buffering the whole list.
            builderContext.flush();
          }
        }
      } else {
        // Flat mode: same steps as the hierarchy branch, but each child gets a single issue under
        // "issue" and uses the plain content component.
        for (Entity issue : ((Print_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssues()) {
          {
            Map<String, Object> childTemplateParameters = TemplateComponent.<String, Object>newParamsMap();
            childTemplateParameters.put("issue", issue);
            childTemplateParameters.put("filterData", filterData);
            childTemplateParameters.put("compactMode", compactMode);
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{issue});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("i");
            childTemplateComponent.setCallParam(issue);
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.flush();
          }
        }
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the issue list, then the outer content div, undoing the two increaseIndent calls in
    // reverse order.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing HTML. Its loops must stay in step with
   * renderTemplate: same hierarchy flag, child names, parameters and component classes.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (IssueRequestDataHolder.get().getSearchRequest().isShowHierarchy()) {
      for (IssueHierarchyNode hierarchy : IssueHierarchyNode.buildHierarchy(((Print_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssues(), filterData, null).getChildren()) {
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.<String, Object>newParamsMap();
          childTemplateParameters.put("hierarchy", hierarchy);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("compactMode", compactMode);
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{hierarchy.getIssue()});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // Unlike renderTemplate, the child is added to the current component read above rather
            // than re-reading it.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // The parameters-only constructor is used when there is no current component.
            childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    } else {
      for (Entity issue : ((Print_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssues()) {
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.<String, Object>newParamsMap();
          childTemplateParameters.put("issue", issue);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("compactMode", compactMode);
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("i", new Object[]{issue});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }


  private Iterable<Entity> getIssues() {
    // Takes at most maxExportItems issues from the search and copies them into a list. For
    // example, a limit of 500 with 1200 matches prints 500. The query is rerun on every call, and
    // each render or build pass calls it once.
    return Sequence.fromIterable(((Iterable<Entity>) QueryOperations.take(filterData.getIssues(true, true), (Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null)))).toListSequence();
  }


  private String getContext() {
    // Unlike the other methods, this one tolerates a null filterData and treats it as no folder.
    Entity folder = (filterData != null ? filterData.getFolder() : null);
    // Returns the folder's issue-provider query plus a space, or just " " when there is no folder
    // or the folder is hidden.
    return (EntityOperations.equals(folder, null) || SpecialFolders.isHidden(folder) ? "" : IssueFolderUtil.getOrderedIssuesProvider(folder).getQuery()) + " ";
  }


  protected Map<String, Object> initTemplateParameters() {
    // Only a root component created by an action has a controller; nested or detached ones take
    // the parent class's parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.<String, Object>newParamsMap();
      // Raw request values are converted to String through typeConvertManager. These are the two
      // keys onEnter later reads.
      MapSequence.fromMap(rootMap).put("folderId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("folderId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("q"), String.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }


  ////////////////////////////////////////////////////////////////
  // UTILS
  //


  public static boolean isNotEmpty(String value) {
    // Only null and "" count as empty; a blank string such as " " is treated as a value and
    // triggers a folder lookup.
    return value != null && value.length() > 0;
  }
}
