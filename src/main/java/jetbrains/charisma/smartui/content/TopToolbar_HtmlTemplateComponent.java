/*
 * Renders a toolbar as HTML. The toolbar has a wrapper div, a view-mode selector child and an edit
 * link shown only with the issue-update permission. It also has print and view-settings buttons
 * and, for users with command access, a select-all checkbox and a commands toolbar child. The
 * runtime calls onEnter first to fill missing boolean parameters, then renderTemplate writes
 * markup into the shared TBuilderContext while creating or reusing children by name.
 * doBuildComponentTree repeats the child creation without markup, so the tree holds the same "vm"
 * and "c" children under the same condition. Tooltips go out as JavaScript in a separate content
 * block, with text from the localized getter methods.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.IssueActionsProviders;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.statistics.StatisticsUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose behaviour is driven by the template parameters asLinks, hasNewIssues,
 * pagerInfo and filterData, all read back through getTemplateParameters() while rendering.
 */
public class TopToolbar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Creates a child of an existing component with no action controller of its own; the given name
   * becomes its template name.
   */
  public TopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Creates a top-level component tied to an action controller, with no parent.
   */
  public TopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The standalone forms fall back to the fixed template name "TopToolbar".
   */
  public TopToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TopToolbar", templateParameters);
  }

  public TopToolbar_HtmlTemplateComponent() {
    super(null, null, "TopToolbar");
  }

  /**
   * Only null entries are replaced, so an explicit false or true from the caller is kept. The
   * defaults are needed because renderTemplate and hasResults cast these values to Boolean and
   * unbox them, which would throw a NullPointerException on a missing entry.
   */
  protected void onEnter() {
    // defaults for optional template parameters
    if (getTemplateParameters().get("hasNewIssues") == null) {
      getTemplateParameters().put("hasNewIssues", false);
    }
    if (getTemplateParameters().get("asLinks") == null) {
      getTemplateParameters().put("asLinks", false);
    }

  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The wrapper id is read from the request parameter topToolbarWrapper and set as the refresh
    // element id before tryRenderHidden can end rendering early, so the id is recorded even when
    // no markup follows.
    String id = ParameterUtil.getParameterString("topToolbarWrapper");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("topToolbarWrapper")));
    builderContext.append("\" class=\"yt-toolbar issues-toolbar ");
    {
      // toolbar_left-pos is appended only when the current user's display profile has properties
      // on the left; otherwise the class attribute simply ends with a trailing space.
      UserProfileService userProfileService = (UserProfileService) ServiceLocator.getBean("userProfileService");
      if (userProfileService.getDisplayUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).isShowPropertiesOnTheLeft()) {
        builderContext.append("toolbar_left-pos");
      }
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<!--DO NOT  topToolbar parent DIV-->");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // Each interactive element gets a cn attribute holding its ref path and an id produced by
    // checkId from its labeled input name. The same pattern repeats for editIssue, printIssues,
    // viewSettings and selectAllCheckbox.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"issues-toolbar_r ");
    {
      CurrentUserProvider currentUserProvider = (CurrentUserProvider) ServiceLocator.getBean("currentUser");
      // Guests get the extra class issues-toolbar_r_guest on the right-hand block; signed-in users
      // get none.
      if (currentUserProvider.isGuest()) {
        builderContext.append("issues-toolbar_r_guest");
      }
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"btn-group\">");
    {
      // View-mode selector child named "vm": an old child of that name from the builder context is
      // reused with a fresh parameter map, otherwise a new one is created. asLinks is forwarded as
      // is. With no current component the child is built detached and is not registered anywhere.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "vm";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("vm");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name, which is "vm" when created here, the
        // same key getOldChildTemplateComponent looks up.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"ring-btn-group edit-issue-btn\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The current user is resolved to its persistent User instance. The edit link is written
      // only when that user holds Permission.UPDATE_ISSUE. Its href is javascript:void(0), so
      // clicking it does not navigate by itself.
      UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User");
      if (user.hasPermission(Permission.UPDATE_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssue"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssue"))));
        builderContext.append("\"");
        builderContext.append(" target=\"");
        builderContext.append(HtmlStringUtil.html("_blank"));
        builderContext.append("\"");
        builderContext.append(" class=\"edit-issue-btn ring-btn btn_wide\"");
        builderContext.append(" style=\"text-decoration: none\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"sb-toolbar-ico sb-edit-ico font-icon icon-pen2\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("printIssues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssues"))));
    builderContext.append("\"");
    // Exactly one of yt-btn_as-link and btn_wide is added. With asLinks true the class reads
    // "jt-button ring-btn yt-btn_as-link ", with false it reads "jt-button ring-btn  btn_wide".
    builderContext.append(" class=\"jt-button ring-btn ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks")) {
      builderContext.append("yt-btn_as-link");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("btn_wide");
    }
    builderContext.append("\"");
    // The yt-analytics attribute carries the toolbar action value StatisticsUtil returns for
    // "print".
    builderContext.append(" yt-analytics=\"");
    builderContext.append(StatisticsUtil.getToolbarAction("print"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-toolbar-ico print font-icon icon-print\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // Closes the edit/print group. Its increaseIndent came before the optional edit link, so
    // indentation stays balanced whether or not the link was written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"ring-btn-group btn-group_last\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewSettings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewSettings"))));
    builderContext.append("\"");
    // Same asLinks class switch as the print button; unlike print, this button carries no
    // yt-analytics attribute.
    builderContext.append(" class=\"jt-button ring-btn ");
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks")) {
      builderContext.append("yt-btn_as-link");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("btn_wide");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-toolbar-ico sb-settings-ico font-icon icon-cog\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    {
      // Tooltip setup is written into the __JAVASCRIPT_CONTENT__ block rather than the markup
      // stream. Widget ids and texts pass through JsStringUtil.stringLiteral before being placed
      // between the quotes of the generated call.
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
      // Each tooltip finds its element through the widget id of printIssues or viewSettings, the
      // same names given to checkId in the markup above.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "printIssues"))));
      builderContext.append("\", [])), \"");
      builderContext.append(JsStringUtil.stringLiteral(((TopToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPrintTooltip()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "viewSettings"))));
      builderContext.append("\", [])), \"");
      builderContext.append(JsStringUtil.stringLiteral(((TopToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getVisibilitySettingsTooltip()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    // Closes the issues-toolbar_r block; the select-all checkbox and commands part that follow sit
    // directly inside the topToolbar div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      // The select-all checkbox appears only for users with command access. The same check guards
      // the commands part below and the "c" child in doBuildComponentTree, so those stay in step.
      UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User");
      if (user.hasAccessToCommands(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"selectAll\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The checkbox name is the posted parameter value for the labeled input name
        // selectAllCheckbox, the same lookup used again when deciding its checked state.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllCheckbox"), false)));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAllCheckbox"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllCheckbox"))));
        builderContext.append("\"");
        // The checkbox is disabled when hasResults is false, which means hasNewIssues is false and
        // the pager's issue list is empty.
        if (!(((TopToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasResults())) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // registerInputValue records an InputValue defaulting to false for this input, and
        // InputUtil.toBoolean converts what it returns; checked is written only when that converts
        // to true.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(false), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllCheckbox"), false), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"jt-custom-checkbox\"><span></span></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        {
          builderContext.appendNewLine();
          // The select-all tooltip includes the presentation of the SelectAll shortcut, so it
          // lives in its own script block written only inside the command-access branch.
          builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
          builderContext.appendIndent();
          builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectAllCheckbox"))));
          builderContext.append("\", [])), \"");
          builderContext.append(JsStringUtil.stringLiteral(((TopToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSelectAllIssuesTooltip()));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.endContentBlock();
        }
      }
    }
    {
      UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User");
      if (user.hasAccessToCommands(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        {
          // Commands part child "c" receives the actions the actionProviders bean returns for all
          // Project entities, plus asLinks and filterData from this component's parameters.
          // newIssue is fixed to false. It uses the same reuse-or-create and register steps as the
          // "vm" child.
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("actions", ((IssueActionsProviders) ServiceLocator.getBean("actionProviders")).getAllActions(QueryOperations.queryGetAll("Project")));
          childTemplateParameters.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
          childTemplateParameters.put("newIssue", false);
          childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "c";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("c");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
    }
    // Closes the topToolbar div and then the outer wrapper, undoing the two remaining
    // increaseIndent calls from the start of the method.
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
   * Builds the child tree without writing markup. "vm" is always added and "c" only for users with
   * command access, matching renderTemplate so both passes see the same children. Parameters,
   * including the action list, are computed afresh here, and a reused child has its map replaced.
   * With no current component the params-only constructors are used and nothing is registered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "vm";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User");
      if (user.hasAccessToCommands(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("actions", ((IssueActionsProviders) ServiceLocator.getBean("actionProviders")).getAllActions(QueryOperations.queryGetAll("Project")));
          childTemplateParameters.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
          childTemplateParameters.put("newIssue", false);
          childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            String childTemplateName = "c";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new CommandsToolbarPart_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * True when hasNewIssues is true or the pager has issues. Because of short-circuiting, pagerInfo
   * is read only when hasNewIssues is false, and it must then be present. Example: hasNewIssues
   * false with an empty issue list gives false, which renders the select-all checkbox disabled.
   */
  public boolean hasResults() {
    return (Boolean) getTemplateParameters().get("hasNewIssues") || ((PagerInfo) getTemplateParameters().get("pagerInfo")).getIssuesDTO().isNotEmpty();
  }

  /**
   * Localized text with the presentation of the SelectAll key stroke filled into the {shortcut}
   * placeholder of the message key.
   */
  public String getSelectAllIssuesTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TopToolbar.Select_all_issues_{shortcut}", ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectAll").getPresentation());
  }

  /**
   * Localized text with no arguments, shown as the view-settings button tooltip.
   */
  public String getVisibilitySettingsTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TopToolbar.Visibility_settings");
  }

  /**
   * Localized text with no arguments, shown as the print button tooltip.
   */
  public String getPrintTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TopToolbar.Print_issues");
  }

  /**
   * Same pattern as the select-all tooltip, using the EditIssue key stroke for the {shortcut}
   * placeholder.
   */
  public String getEditIssueTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TopToolbar.Edit_issue_{shortcut}", ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation());
  }
}
