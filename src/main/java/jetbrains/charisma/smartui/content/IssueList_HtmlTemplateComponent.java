/*
 * Renders one page of issues as an HTML list component and wires its client-side script back to
 * server-side handlers. The page comes from the pager parameter's issue DTO. init trims it to the
 * page size and keeps it either as a flat issue list, with any just-created issues removed, or as
 * a hierarchy tree, depending on the request's hierarchy mode. doBuildComponentTree and
 * renderTemplate walk the same data in the same order and create or reuse one child component per
 * issue. Each child is handed callbacks built here (issueRefreshed, refreshHierarchy, markIssue),
 * which share the fields lastRefreshedIssue, refreshScheduled and currentIssueNum. The emitted
 * script registers the list with client code whose callbacks post back to the reload, edit-mode
 * and attachment event handlers.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.maintenance.ProcessingTookTooLongException;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.dto.IssuesDTO;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * State lives across requests in the fields below. init must run before tree building or rendering
 * reads issues or hierarchy, and onEnter and the before-render handler both call it for that
 * reason.
 */
public class IssueList_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Used only for debug output in init, logPerformance, refreshHierarchy and the before-render
     * hook.
     */
    protected static Log log = LogFactory.getLog(IssueList_HtmlTemplateComponent.class);

    /**
     * Issues of the current page in flat mode, with created issues excluded, or null in hierarchy
     * mode. While it is null, the before-render handler treats the flat list as not yet loaded and
     * calls init.
     */
    private List<Entity> issues;
    /**
     * Root node of the page's issue tree in hierarchy mode, or null in flat mode. Its children are
     * the top-level entries that are built and rendered as hierarchy items.
     */
    private IssueHierarchyNode hierarchy;
    /**
     * Issue most recently passed to any issueRefreshed callback. When a different issue is
     * refreshed next, this one's item is collapsed if it is still expanded.
     */
    private Entity lastRefreshedIssue;
    /**
     * Running position used by markIssue. The before-render handler resets it to the page offset,
     * and every markIssue call advances it by one.
     */
    private int currentIssueNum;
    /**
     * True once a refreshHierarchy callback has queued a full refresh, so later callbacks do not
     * queue another. It is cleared on enter and before each render.
     */
    private boolean refreshScheduled;
    /**
     * When true, the before-render handler re-runs init in flat mode even if a list already
     * exists. reload sets it when recalculation is asked for, and the static accessors below read
     * and write it from outside.
     */
    private boolean lazyRefreshImpossible;

    /**
     * All constructors delegate to TemplateComponent; they differ only in which controller, parent
     * and name are passed.
     */
    public IssueList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public IssueList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public IssueList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public IssueList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Standalone forms with no controller or parent fix the template name to IssueList.
     */
    public IssueList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "IssueList", templateParameters);
    }

    public IssueList_HtmlTemplateComponent() {
        super(null, null, "IssueList");
    }

    /**
     * Registers the before-render hook and the method-call events. The event path names for
     * onAttach, toggleIssueEditMode and reload must match the names renderTemplate writes into the
     * script for Webr.Event.callMethod, or client calls will not reach these handlers.
     */
    protected void initEventHandlers() {
        this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
                // In hierarchy mode the tree is rebuilt before every render, so a full refresh
                // queued by refreshHierarchy shows the current parent and child links.
                if (isHierarchyMode()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Before render");
                    }
                    init();
                } else if (issues == null || lazyRefreshImpossible) {
                    init();
                }
                // Clearing the flag lets refreshHierarchy callbacks that fire after this render
                // queue a new full refresh.
                refreshScheduled = false;
                // markIssue counts from the page offset. For a page at offset 50 with
                // orderedIssues 60, the counter runs 50 to 59 for the first ten items, which are
                // marked, and every later item on the page is not.
                currentIssueNum = ((PagerInfo) getTemplateParameters().get("pagerInfo")).getIssuesDTO().offset;
            }
        };

        // Bound to the reset-order link: discards the custom order and reloads with recalculation.
        addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetCustomOrder")) {
            @Override
            public void handle() {
                resetCustomOrder();
            }
        });
        addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onAttach")) {
            @Override
            public void handle() {
                // The clipboard subscription script sends the focused issue id. onAttach quietly
                // ignores ids that resolve to no issue and issues the user may not attach to.
                onAttach((String) ControllerOperations.getEventParameter("__param__issueId", String.class));
            }
        });
        addEventHandler(new TemplateEventHandler(getEventPath("methodCall_reload")) {
            @Override
            public void handle() {
                // Called by the script's refreshList callback, which passes on the flag that
                // client code supplies.
                reload((Boolean) ControllerOperations.getEventParameter("__param__recalculateIssues", Boolean.class));
            }
        });
        addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleIssueEditMode")) {
            @Override
            public void handle() {
                // The script's toggleEditMode callback sends the issue id under __param__i, and it
                // is requested here as an Entity.
                toggleIssueEditMode((Entity) ControllerOperations.getEventParameter("__param__i", Entity.class));
            }
        });
        addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isHierarchyMode")) {
            @Override
            public void handle() {
                isHierarchyMode();
            }
        });
    }

    /**
     * Entry hook: gives the two optional Boolean parameters a false default before anything reads
     * them. renderTemplate unboxes issueListFocused in Boolean.toString, and allowRegularUiUpdate
     * is copied to every item, so a missing value would otherwise reach them as null. Then it
     * resets the flags and loads the page.
     */
    protected void onEnter() {
        if (getTemplateParameters().get("issueListFocused") == null) {
            getTemplateParameters().put("issueListFocused", false);
        }
        if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
            getTemplateParameters().put("allowRegularUiUpdate", false);
        }
        // A fresh entry starts with no refresh pending and no forced recalculation.
        refreshScheduled = false;
        lazyRefreshImpossible = false;
        init();
    }

    /**
     * Writes the wrapper div, the reset-order link and its tooltip, the sidebar toggler, the
     * select-all child, one child per issue, and two script blocks. Each child is looked up by
     * name among the previous render's children and reused with new parameters when found, so its
     * state survives re-rendering; otherwise a new one is created.
     */
    protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        // An explicit id parameter overrides the default element id, the labeled input name of
        // issueList. The same id becomes the element that a refresh of this component replaces.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueList"));
        this.setRefreshElementId(id);
        // When tryRenderHidden reports that it produced the output, nothing else is written.
        if (this.tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueList"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueList"))));
        builderContext.append("\"");
        // getIssueContentStyleClass adds the density class and, in summary hierarchy mode,
        // hierarchyMode.
        builderContext.append(" class=\"issues-wrapper ");
        builderContext.append(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssueContentStyleClass());
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetCustomOrder"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetCustomOrder"))));
        builderContext.append("\"");
        builderContext.append(" class=\"reset-order ");
        // The reset link gets the hidden class when no issue on the page is custom-ordered, or
        // when the filter has a folder that the current user may not update. With no folder, only
        // the ordered count decides.
        if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getIssuesDTO().orderedIssues == 0 || (!EntityOperations.equals(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), null) && !((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), "IssueFolder")).isAccessible(Operation.UPDATE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder()))) {
            builderContext.append("hidden");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetCustomOrderTip"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetCustomOrderTip"))));
        builderContext.append("\"");
        builderContext.append(" class=\"sort-action-icon reset-order-tooltip\"");
        builderContext.append(" style=\"display: none\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueList.Reset_custom_order", builderContext);
        builderContext.appendIndent();
        builderContext.append("<span class=\"sort-action-arrow\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sbToggler"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sbToggler"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The tooltip embeds the current key stroke presentation for the sidebar shortcut. The
        // presentation is escaped before substitution, and the whole message is escaped again for
        // the attribute value.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueList.Expand/collapse_sidebar_{shortcut}", builderContext, HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseExpandSidebar").getPresentation()))));
        builderContext.append("\"");
        builderContext.append(" class=\"sidebar-toggler\"");
        builderContext.append(" yt-analytics=\"sideBar:toggleClick\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"arrow-l-grey sidebar-toggler_arrow ");
        // The arrow is drawn collapsed when the request data says the sidebar is hidden.
        if (IssueRequestDataHolder.get().isSidebarHidden()) {
            builderContext.append("sidebar_collapsed");
        }
        builderContext.append("\"></div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        Map<String, Object> childTemplateParameters;
        // The select-all child receives the same filter and pager objects as this list.
        childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
            String childTemplateName = "sai";
            // A child found under the name sai from the previous render is kept, and only its
            // parameters are replaced.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
                childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent((TemplateComponent) currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
        } else {
            // With no current component, the child is created detached, with no controller, parent
            // or name.
            childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("sai");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                return false;
            }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        // Hierarchy mode renders one hierarchy item per top-level node. Flat mode renders the
        // created issues first, then the page's issues.
        if (((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isHierarchyMode()) {
            // The loop variable shadows the hierarchy field. Each child of the root is a top-level
            // entry on this page.
            for (final IssueHierarchyNode hierarchy : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hierarchy.getChildren()) {
                Map<String, Object> childTemplateParameters2;
                childTemplateParameters2 = TemplateComponent.newParamsMap();
                childTemplateParameters2.put("hierarchy", hierarchy);
                childTemplateParameters2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
                // Every item gets its own issueRefreshed callback, but all of them share
                // lastRefreshedIssue, so refreshing one item can collapse another.
                childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(hierarchy.getIssue()));
                // refreshHierarchy lets the item ask for either a redraw of itself or a full list
                // refresh after its issue changes.
                childTemplateParameters2.put("refreshHierarchy", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshHierarchy());
                // markIssue is evaluated once per node here and advances currentIssueNum, so which
                // nodes are marked depends on render order.
                childTemplateParameters2.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
                childTemplateParameters2.put("attachActions", (TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
                childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
                TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent1;
                if (currentTemplateComponent2 != null) {
                    // The child name combines a prefix with the issue, so the same issue maps to
                    // the same reused child across renders, and getIssueItemTemplate finds it by
                    // rebuilding the same name.
                    String childTemplateName = ParameterUtil.getParameterString("ih", hierarchy.getIssue());
                    childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent1 == null) {
                        childTemplateComponent1 = new IssueItemHierarchy_HtmlTemplateComponent((TemplateComponent) currentTemplateComponent2, childTemplateName, childTemplateParameters2);
                    } else {
                        childTemplateComponent1.setTemplateParameters(childTemplateParameters2);
                    }
                } else {
                    childTemplateComponent1 = new IssueItemHierarchy_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters2);
                }
                childTemplateComponent1.setRefName("ih");
                childTemplateComponent1.setCallParam(hierarchy.getIssue());
                TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent3 != null) {
                    currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
                // Flushes the builder after each hierarchy item before the next one starts.
                builderContext.flush();
            }
        } else {
            // createdIssues is optional. When it is present, those issues are shown at the top,
            // and init has already excluded them from issues, so none of them appears twice.
            if (((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues") != null) {
                for (final Entity issue : (Iterable<Entity>) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) {
                    builderContext.appendIndent();
                    Map<String, Object> childTemplateParameters2;
                    childTemplateParameters2 = TemplateComponent.newParamsMap();
                    childTemplateParameters2.put("issue", issue);
                    childTemplateParameters2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
                    childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
                    // A created issue is draggable only while it still matches the filter. Created
                    // issues get no mark and do not advance currentIssueNum.
                    childTemplateParameters2.put("draggable", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDraggable(issue));
                    childTemplateParameters2.put("attachActions", (TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
                    childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
                    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent1;
                    if (currentTemplateComponent2 != null) {
                        // Created issues use the same i naming as page issues. Because init
                        // removes them from issues, two children never share a name.
                        String childTemplateName = ParameterUtil.getParameterString("i", issue);
                        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                        if (childTemplateComponent1 == null) {
                            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent((TemplateComponent) currentTemplateComponent2, childTemplateName, childTemplateParameters2);
                        } else {
                            childTemplateComponent1.setTemplateParameters(childTemplateParameters2);
                        }
                    } else {
                        childTemplateComponent1 = new IssueItem_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters2);
                    }
                    childTemplateComponent1.setRefName("i");
                    childTemplateComponent1.setCallParam(issue);
                    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent3 != null) {
                        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
                    }
                    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
                    builderContext.appendNewLine();
                }
            }
            // Page issues are always draggable, and each one advances the mark counter through
            // markIssue.
            for (final Entity issue : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issues) {
                Map<String, Object> childTemplateParameters2;
                childTemplateParameters2 = TemplateComponent.newParamsMap();
                childTemplateParameters2.put("issue", issue);
                childTemplateParameters2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
                childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
                childTemplateParameters2.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
                childTemplateParameters2.put("draggable", true);
                childTemplateParameters2.put("attachActions", (TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
                childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
                TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent1;
                if (currentTemplateComponent2 != null) {
                    String childTemplateName = ParameterUtil.getParameterString("i", issue);
                    childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent1 == null) {
                        childTemplateComponent1 = new IssueItem_HtmlTemplateComponent((TemplateComponent) currentTemplateComponent2, childTemplateName, childTemplateParameters2);
                    } else {
                        childTemplateComponent1.setTemplateParameters(childTemplateParameters2);
                    }
                } else {
                    childTemplateComponent1 = new IssueItem_HtmlTemplateComponent((TemplateActionController) null, (TemplateComponent) null, (String) null, childTemplateParameters2);
                }
                childTemplateComponent1.setRefName("i");
                childTemplateComponent1.setCallParam(issue);
                TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent3 != null) {
                    currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
                builderContext.flush();
            }
        }
        // The clipboard subscription is emitted only for users with permission to create issue
        // attachments. When it fires, it calls onAttach with the focused issue's id.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
            builderContext.appendIndent();
            builderContext.appendNewLine();
            builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
            builderContext.appendIndent();
            builderContext.append("ClipboardUtils.getInstance(\"");
            // The current window id is passed to ClipboardUtils.getInstance as an escaped
            // JavaScript string literal.
            builderContext.append(JsStringUtil.stringLiteral((String) BaseApplication.getCurrentWindowId()));
            builderContext.append("\").subscribe(function () {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onAttach")));
            builderContext.append("\", {__param__issueId: commonController.getFocusedIssueId()});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("});");
            builderContext.appendNewLine();
            builderContext.endContentBlock();
        }
        builderContext.appendIndent();
        builderContext.appendNewLine();
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        // Registers the list with the client script. The call passes the root element, the focus
        // flag, the issue to outline, sort data, and callbacks that post back to this component.
        builderContext.append("issues.updateIssueList({content: cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral((String) Widget.getWidgetId(TemplateComponent.getWidget((TemplateComponent) builderContext.getCurrentTemplateComponent(), "issueList"))));
        builderContext.append("\", []), focusOnLoad: ");
        builderContext.append(Boolean.toString((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueListFocused")));
        builderContext.append(", outlineIssueId: \"");
        // outlineIssueId is the id of the first created issue, or empty when createdIssues is
        // empty. For created issues A-7 and A-8 the value is A-7.
        builderContext.append(JsStringUtil.stringLiteral((String) (QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssues")) ? "" : ((IssueImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssues")), "Issue")).getId(QueryOperations.getFirst((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssues"))))));
        builderContext.append("\", toggleEditMode: function (issueId) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleIssueEditMode")));
        builderContext.append("\", {__param__i: issueId}, {preventDoubleSubmit: true});");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.append(", sortData: {maxLevel: ");
        // The client receives HierarchyUtil.MAX_LEVEL as maxLevel in its sort data.
        builderContext.append(String.valueOf(HierarchyUtil.MAX_LEVEL));
        builderContext.append(", lastIssueOnPrevPage: \"");
        // lastIssueOnPrevPage carries the id of the DTO's last issue on the previous page, or null
        // when the DTO holds none.
        builderContext.append(JsStringUtil.stringLiteral((String) (EntityOperations.equals(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getIssuesDTO().lastIssueOnPrevPage, null) ? null : ((IssueImpl) DnqUtils.getPersistentClassInstance(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getIssuesDTO().lastIssueOnPrevPage, "Issue")).getId(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getIssuesDTO().lastIssueOnPrevPage))));
        builderContext.append("\", wfId: \"");
        // wfId is the fully qualified id of the filter's folder, and orderExpected says whether
        // that folder has a custom order.
        builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getFqFolderId(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder())));
        builderContext.append("\", orderExpected: ");
        builderContext.append(Boolean.toString(SpecialFolders.hasCustomOrder(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder())));
        builderContext.append(", queryString: \"");
        builderContext.append(JsStringUtil.stringLiteral((String) ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery()));
        builderContext.append("\", subtaskTypeName: \"");
        // subtaskTypeName is the role name of the subtask link prototype, taken with the false
        // argument.
        builderContext.append(JsStringUtil.stringLiteral((String) ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getRoleName(false, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask())));
        builderContext.append("\", brandNewIssues: \"");
        // brandNewIssues has the form produced by getNewIssueIdsString: space-separated ids with a
        // comma at each end.
        builderContext.append(JsStringUtil.stringLiteral((String) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNewIssueIdsString()));
        builderContext.append("\", refreshList: function (recalculateIssues) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_reload")));
        builderContext.append("\", {__param__recalculateIssues: recalculateIssues});");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, isHierarchyMode: function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("return ");
        // The mode is evaluated now and written as a constant, so the client's isHierarchyMode
        // reports the mode of this render until the next refresh.
        builderContext.append(Boolean.toString(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isHierarchyMode()));
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.append("}");
        builderContext.append("});");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }

    /**
     * Builds the child component tree without writing output. It mirrors renderTemplate's choice,
     * order and naming of children so that both find the same components, so a change to the
     * children in one method must be repeated in the other. Unlike rendering, it sets no reference
     * name or call parameter on the children.
     */
    protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        Map<String, Object> childTemplateParameters;
        childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
            String childTemplateName = "sai";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
                childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent((TemplateComponent) currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // The child is registered on the current component directly rather than through a
            // second lookup.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
            // With no current component, the detached child uses the parameters-only constructor
            // and the default template name.
            childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        // Same mode split as renderTemplate: hierarchy items, or created issues followed by page
        // issues.
        if (((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isHierarchyMode()) {
            for (final IssueHierarchyNode hierarchy : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hierarchy.getChildren()) {
                Map<String, Object> childTemplateParameters2;
                childTemplateParameters2 = TemplateComponent.newParamsMap();
                childTemplateParameters2.put("hierarchy", hierarchy);
                childTemplateParameters2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
                childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(hierarchy.getIssue()));
                childTemplateParameters2.put("refreshHierarchy", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshHierarchy());
                // markIssue also advances currentIssueNum here. The before-render handler resets
                // it to the page offset before rendering counts again.
                childTemplateParameters2.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
                childTemplateParameters2.put("attachActions", (TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
                childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
                TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent1;
                if (currentTemplateComponent2 != null) {
                    String childTemplateName = ParameterUtil.getParameterString("ih", hierarchy.getIssue());
                    childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent1 != null) {
                        childTemplateComponent1.setTemplateParameters(childTemplateParameters2);
                    } else {
                        childTemplateComponent1 = new IssueItemHierarchy_HtmlTemplateComponent((TemplateComponent) currentTemplateComponent2, childTemplateName, childTemplateParameters2);
                    }
                    currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
                } else {
                    childTemplateComponent1 = new IssueItemHierarchy_HtmlTemplateComponent(childTemplateParameters2);
                }
                TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
            }
        } else {
            // Created issues are built ahead of page issues, as in rendering.
            if (((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues") != null) {
                for (final Entity issue : (Iterable<Entity>) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) {
                    Map<String, Object> childTemplateParameters2;
                    childTemplateParameters2 = TemplateComponent.newParamsMap();
                    childTemplateParameters2.put("issue", issue);
                    childTemplateParameters2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
                    childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
                    childTemplateParameters2.put("draggable", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDraggable(issue));
                    childTemplateParameters2.put("attachActions", (TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
                    childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
                    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent1;
                    if (currentTemplateComponent2 != null) {
                        String childTemplateName = ParameterUtil.getParameterString("i", issue);
                        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                        if (childTemplateComponent1 != null) {
                            childTemplateComponent1.setTemplateParameters(childTemplateParameters2);
                        } else {
                            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent((TemplateComponent) currentTemplateComponent2, childTemplateName, childTemplateParameters2);
                        }
                        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
                    } else {
                        childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(childTemplateParameters2);
                    }
                    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
                }
            }
            // One item per page issue, always draggable and marked by position.
            for (final Entity issue : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issues) {
                Map<String, Object> childTemplateParameters2;
                childTemplateParameters2 = TemplateComponent.newParamsMap();
                childTemplateParameters2.put("issue", issue);
                childTemplateParameters2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
                childTemplateParameters2.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
                childTemplateParameters2.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
                childTemplateParameters2.put("draggable", true);
                childTemplateParameters2.put("attachActions", (TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions"));
                childTemplateParameters2.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
                TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent1;
                if (currentTemplateComponent2 != null) {
                    String childTemplateName = ParameterUtil.getParameterString("i", issue);
                    childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                    if (childTemplateComponent1 != null) {
                        childTemplateComponent1.setTemplateParameters(childTemplateParameters2);
                    } else {
                        childTemplateComponent1 = new IssueItem_HtmlTemplateComponent((TemplateComponent) currentTemplateComponent2, childTemplateName, childTemplateParameters2);
                    }
                    currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
                } else {
                    childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(childTemplateParameters2);
                }
                TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
            }
        }
    }

    /**
     * Clears the folder's custom order through the filter data and flushes the transient session,
     * so the change is written before reload makes the pager re-query. Then it reloads with
     * recalculation so the new order is shown.
     */
    private void resetCustomOrder() {
        ((FilterData) getTemplateParameters().get("filterData")).resetOrder();
        DnqUtils.getCurrentTransientSession().flush();
        reload(true);
    }

    /**
     * Loads the current page from the pager's DTO: at most pageSize issues from issuesAtLeast,
     * turned into either a tree or a flat list. On success the field for the other mode is set to
     * null, so stale data from a mode switch is not rendered.
     */
    public void init() {
        if (log.isDebugEnabled()) {
            log.debug("Init issue list. Hierarchy mode: " + isHierarchyMode());
        }
        // Timings measures the load, and a checkpoint names its outcome before the elapsed time is
        // logged.
        Timings t = new Timings();
        try {
            IssuesDTO dto = ((PagerInfo) getTemplateParameters().get("pagerInfo")).getIssuesDTO();
            // take limits the page to pageSize. For example, 60 entries in issuesAtLeast with
            // pageSize 50 give 50 issues.
            Iterable<Entity> found = QueryOperations.take((Iterable) dto.issuesAtLeast, dto.pageSize);
            if (isHierarchyMode()) {
                // The tree is built from the page issues with the filter data and the DTO's
                // allFound.
                hierarchy = IssueHierarchyNode.buildHierarchy(found, (FilterData) getTemplateParameters().get("filterData"), dto.allFound);
                issues = null;
            } else {
                // Created issues are removed because renderTemplate shows them separately first.
                // toListSequence collects the result into a list, which is then iterated more than
                // once.
                this.issues = Sequence.fromIterable(QueryOperations.exclude(found, (Iterable) getTemplateParameters().get("createdIssues"))).toListSequence();
                hierarchy = null;
            }
        } catch (ProcessingTookTooLongException ex) {
            t.checkpoint("fail");
            logPerformance(t, " failed in ");
            throw ex;
        }
        t.checkpoint("toList");
        logPerformance(t, " took ");
    }

    /**
     * Builds a debug message with the mode, the filter's input query, the folder's ordered-issue
     * query as context (empty when there is no folder), the action word and the elapsed time
     * formatted from nanoseconds.
     */
    private void logPerformance(Timings t, String action) {
        long nanos = t.getTotal();
        Entity watchFolder = ((FilterData) getTemplateParameters().get("filterData")).getFolder();
        String context = EntityOperations.equals(watchFolder, null) ? "" : IssueFolderUtil.getOrderedIssuesProvider(watchFolder).getQuery();
        String message = (isHierarchyMode() ? "Hierarchy mode. " : "") + "Getting page for query [" + ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery() + "] in context [" + context + ']' + action + Timings.formatNanos(nanos);

        if (log.isDebugEnabled()) {
            log.debug(message);
        }
    }

    /**
     * Refreshes the on-page item for an issue after a clipboard attach. Nothing happens if the id
     * resolves to no issue, if the current user cannot create an attachment on it, or if no item
     * for it is registered on this page.
     */
    public void onAttach(String issueId) {
        final Entity i = IssueImpl.fromId(issueId);
        if (EntityOperations.equals(i, null) || !IssueAttachmentImpl.canCreateAttachment(i)) {
            return;
        }
        IssueItem_HtmlTemplateComponent issueTemplate = this.getIssueItemTemplate(i);
        if (issueTemplate != null) {
            issueTemplate.refreshIssue(true, true);
        }
    }

    /**
     * Recomputes the page and queues a refresh of this component in the command response. With
     * recalculation, the pager is updated first and lazyRefreshImpossible is set, so the
     * before-render handler calls init again instead of reusing the list it just built.
     */
    public void reload(boolean recalculateIssues) {
        if (recalculateIssues) {
            lazyRefreshImpossible = true;
            ((PagerInfo) getTemplateParameters().get("pagerInfo")).update();
        }
        this.init();
        // The refresh is added to the current command response, so the client re-renders this
        // component with the new page.
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }

    /**
     * Returns the callback an item calls with the updated issue and its earlier state. Only that
     * item is redrawn when the issue sits under a top-level node and neither its parent nor its
     * links changed. Otherwise one full list refresh is queued per render.
     */
    private _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> refreshHierarchy() {
        return new _FunctionTypes._void_P2_E0<Entity, Entity>() {
            public void invoke(Entity updatedIssue, Entity oldIssue) {
                if (log.isDebugEnabled()) {
                    log.debug("Refresh hierarchy [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(updatedIssue, "Issue")).getId(updatedIssue) + "]");
                }
                if (hierarchy.getChildren() != null) {
                    for (IssueHierarchyNode root : hierarchy.getChildren()) {
                        final Entity parentIssue = root.getParent(updatedIssue);
                        // Skips top-level nodes whose tree neither contains the updated issue nor
                        // has it as the root.
                        if (EntityOperations.equals(parentIssue, null) && !EntityOperations.equals(updatedIssue, root.getIssue())) {
                            continue;
                        }
                        // the hierarchy structure changed, so the whole list has to be rebuilt
                        if (!EntityOperations.equals(parentIssue, ((IssueImpl) DnqUtils.getPersistentClassInstance(updatedIssue, "Issue")).getParentIssue(updatedIssue)) || !QueryOperations.isEmpty(IssueLinkPrototypeUtil.getAllAddedLinkedIssues(oldIssue)) || !QueryOperations.isEmpty(IssueLinkPrototypeUtil.getAllRemovedLinkedIssues(oldIssue)) || refreshScheduled) {
                            // A parent mismatch ends the search and falls through to the full
                            // refresh below. For example, the tree places the issue under X while
                            // the issue now names Y as its parent. Any added or removed link in
                            // the old state, or an already scheduled refresh, does the same.
                            break;
                        }
                        // The issue's top-level node was found with no structural change, so just
                        // that item is redrawn and no refresh is queued.
                        redrawIssueIfPresent(getIssueItemTemplate(updatedIssue));
                        return;
                    }
                }
                // Also reached when no top-level node holds the issue. Only the first structural
                // change per render queues a refresh, because the flag blocks duplicates until the
                // before-render handler clears it.
                if (!refreshScheduled) {
                    if (log.isDebugEnabled()) {
                        log.debug("Rebuild hierarchy");
                    }
                    Widget.addCommandResponseSafe(IssueList_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueList_HtmlTemplateComponent.this));
                    refreshScheduled = true;
                }
            }
        };
    }

    /**
     * Queues a client redirect to the issue's page in edit mode, built as context path + /issue/ +
     * id + ?edit. A context path /app and issue id P-3 give /app/issue/P-3?edit.
     */
    public void toggleIssueEditMode(final Entity i) {
        final String context = BaseApplication.getRequest().getContextPath();
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, context + "/issue/" + ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i) + ("?edit")));
    }

    /**
     * Finds the item for an issue among the children by rebuilding the names used when they were
     * created. In hierarchy mode it first takes the hierarchy child keyed by the issue's root
     * issue, then the item inside it keyed by the issue itself. In flat mode it looks the item up
     * directly. A missing item yields null, which onAttach and redrawIssueIfPresent check.
     */
    public IssueItem_HtmlTemplateComponent getIssueItemTemplate(Entity i) {
        return isHierarchyMode() ? (IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueItemHierarchy_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("ih", ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getRootIssue(i)))).get(ParameterUtil.getParameterString("i", i)) : (IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", i));
    }

    /**
     * Builds the callback an item calls when its issue is refreshed. If a different issue was
     * refreshed before, and that issue's item still has its description or comments expanded, that
     * item is closed first. The callback then records the new issue.
     */
    public _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed(final Entity root) {
        return new _FunctionTypes._void_P1_E0<Entity>() {
            public void invoke(Entity issue) {
                if (!EntityOperations.equals(lastRefreshedIssue, null) && !EntityOperations.equals(lastRefreshedIssue, issue)) {
                    IssueItem_HtmlTemplateComponent rootItem = getIssueItemTemplate(lastRefreshedIssue);
                    // Both flags are unboxed, so the earlier item's parameters must hold non-null
                    // descriptionExpanded and commentsExpanded values.
                    if (rootItem != null && ((Boolean) rootItem.getTemplateParameters().get("descriptionExpanded") || (Boolean) rootItem.getTemplateParameters().get("commentsExpanded"))) {
                        rootItem.closeIssue();
                    }
                }
                // The issue is recorded even when it equals the previous one, so refreshing the
                // same issue again never closes its own item.
                lastRefreshedIssue = issue;
            }
        };
    }

    /**
     * Maps the request's display mode to CSS classes. Summary gives oneLine, or oneLine
     * hierarchyMode in hierarchy mode; properties gives twoLine; description gives threeLine;
     * anything else gives an empty string. Summary is checked first, so it wins if several modes
     * are set.
     */
    public String getIssueContentStyleClass() {
        String styleClass = "";
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        if (dto.isSummaryMode()) {
            if (dto.isHierarchyMode()) {
                styleClass = "oneLine hierarchyMode";
            } else {
                styleClass = "oneLine";
            }
        } else if (dto.isPropertiesMode()) {
            styleClass = "twoLine";
        } else if (dto.isDescriptionMode()) {
            styleClass = "threeLine";
        }
        return styleClass;
    }

    /**
     * Uses the request data holder when one exists. Without one, it falls back to whether the last
     * init built a tree.
     */
    private boolean isHierarchyMode() {
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        return dto != null ? dto.isHierarchyMode() : hierarchy != null;
    }

    /**
     * The post-increment compares the position before advancing it. With offset 0 and
     * orderedIssues 2, the first two calls return true, the third returns false, and each call
     * raises currentIssueNum by one.
     */
    private boolean markIssue() {
        return currentIssueNum++ < ((PagerInfo) getTemplateParameters().get("pagerInfo")).getIssuesDTO().orderedIssues;
    }

    /**
     * An issue is draggable when the filter still matches it in the filter's context for the
     * current user.
     */
    private boolean isDraggable(Entity issue) {
        return ((FilterData) getTemplateParameters().get("filterData")).getFilter().matchesIssue(issue, ((FilterData) getTemplateParameters().get("filterData")).getContext(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }

    /**
     * Joins the created issue ids with spaces and adds a comma at each end, so ids A and B give
     * ",A B," and an empty list gives ",,". This lets client code search for ",id" or "id,"-style
     * boundaries.
     */
    private String getNewIssueIdsString() {
        return "," + IterableUtils.join(Sequence.fromIterable((Iterable) this.getTemplateParameters().get("createdIssues")).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
                return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it);
            }
        }), " ") + ",";
    }

    /**
     * Static reader for lazyRefreshImpossible; a null instance reads as false.
     */
    public static boolean get$LazyRefreshImpossible(IssueList_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.lazyRefreshImpossible;
        }
        return false;
    }

    /**
     * Static writer that returns the value it stored. With a null instance nothing is stored and
     * false is returned, even if true was passed.
     */
    public static boolean set$LazyRefreshImpossible(IssueList_HtmlTemplateComponent instance, boolean value) {
        if (instance != null) {
            instance.lazyRefreshImpossible = value;
            return value;
        }
        return false;
    }

    /**
     * Redraws an item only when one was found, so an updated issue with no rendered item on this
     * page is skipped.
     */
    private static void redrawIssueIfPresent(IssueItem_HtmlTemplateComponent issueTemplate) {
        if (null != issueTemplate) {
            issueTemplate.redrawIssue(true);
        }
    }
}
