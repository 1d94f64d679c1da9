/*
 * Renders a command toolbar as HTML, along with JavaScript that attaches tooltips to its menus and
 * buttons. Before each render, a handler works out from the current user whether tag features
 * apply. onEnter fills in default values for the asLinks and newIssue parameters. renderTemplate
 * writes the markup and builds two child components, named ctms and ctas, in line at fixed points.
 * doBuildComponentTree builds the same two children in the same order but writes no markup. Small
 * private helpers compute the assignee command texts and the localized tooltip strings that the
 * markup and scripts embed.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.statistics.StatisticsUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.customfields.IssueAssigneeService;
import jetbrains.youtrack.core.security.Permission;

import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The template component for the toolbar. Its only per-instance state is the hasTags flag, which
 * the before-render handler computes and both build paths forward to the ctms child.
 */
public class CommandsToolbarPart_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True only when the current user is not a guest, holds CREATE_WATCH_FOLDER and has at least one
   * tag. It starts false by Java default until the before-render handler runs, and it reaches the
   * ctms child as its "hasTags" parameter.
   */
  private boolean hasTags;
  private int counter;

  /**
   * Attaches the component to a parent under a given name, with no delta controller.
   */
  public CommandsToolbarPart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String nameInParentTemplate, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, nameInParentTemplate, templateParameters);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String nameInParentTemplate) {
    super(null, parentTemplateComponent, nameInParentTemplate);
  }

  /**
   * Creates the component driven by a delta controller and with no parent component; the name and
   * parameters may be null, as their names suggest.
   */
  public CommandsToolbarPart_HtmlTemplateComponent(TemplateActionController deltaController, String maybeNameInParent, Map<String, Object> maybeTemplateParameters) {
    super(deltaController, null, maybeNameInParent, maybeTemplateParameters);
  }

  public CommandsToolbarPart_HtmlTemplateComponent(TemplateActionController deltaController, TemplateComponent parentTemplateComponent, String nameInParentTemplate, Map<String, Object> templateParameters) {
    super(deltaController, parentTemplateComponent, nameInParentTemplate, templateParameters);
  }

  /**
   * Creates a root component with no parent or controller, using the fixed template name
   * "CommandsToolbarPart".
   */
  public CommandsToolbarPart_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandsToolbarPart", templateParameters);
  }

  public CommandsToolbarPart_HtmlTemplateComponent() {
    super(null, null, "CommandsToolbarPart");
  }

  /**
   * Installs the before-render handler, so hasTags is recomputed for whichever user is current on
   * each render instead of being fixed when the component is built.
   */
  @Override
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Entity usr = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
        // The && chain short-circuits. A guest gets false without the permission check or the tag
        // query, and a user without the permission never queries tags. The tags collection is only
        // tested for emptiness, so one tag is enough to make the flag true.
        CommandsToolbarPart_HtmlTemplateComponent.this.hasTags = !((UserImpl) DnqUtils.getPersistentClassInstance(usr, "User")).isGuest(usr) && ((UserImpl) DnqUtils.getPersistentClassInstance(usr, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, usr) && !(QueryOperations.isEmpty(AssociationSemantics.getToMany(usr, "tags")));
      }
    };
  }

  /**
   * Defaults both flags to false only when they are absent. This matters because renderTemplate
   * unboxes them with (Boolean) casts, and a missing value would throw a NullPointerException
   * there. A value the caller set explicitly, true or false, is left as it is.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("asLinks") == null) {
      getTemplateParameters().put("asLinks", false);
    }
    if (getTemplateParameters().get("newIssue") == null) {
      getTemplateParameters().put("newIssue", false);
    }
  }

  /**
   * Writes the toolbar markup in this order: an outer group; then, when asLinks is false, a first
   * group with the assign menu and the comment button; then the ctms child; then the command menu
   * group with the ctas child inside its list; then script blocks. The markup nests through
   * matched increaseIndent and decreaseIndent calls, so any edit must keep each pair balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // checkId registers the fixed id "commandToolbarPart", and HtmlStringUtil.html escapes it for
    // the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("commandToolbarPart")));
    builderContext.append("\" class=\"ring-btn-group\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The first button group exists only in button mode. With asLinks true, neither the assign
    // menu nor the comment button is written.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-btn-group btn-group_first\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The assign menu is written only when an assignee field prototype exists. Because of this
      // guard, the helpers that dereference that prototype are called here only when it is
      // non-null.
      if (((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasAssigneeField()) {
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        // cn carries this component's ref path for "assignMenu", and the id is derived from the
        // same name through checkId. The script at the end looks the widget up by that name.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("assignMenu"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("assignMenu"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-menu-button ring-btn btn_wide\"");
        builderContext.append(" data-toggle-onclick=\"true\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"sb-toolbar-ico sb-assign-ico font-icon icon-user\"></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down\"></span>");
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
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItemInstant"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 holds the command text, converted to a string by the type converter and HTML-escaped.
        // The same text is passed as the third argument of checkId below, so the id changes with
        // the command text.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssignToMeCommand())));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItemInstant"), ((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssignToMeCommand())));
        builderContext.append("\"");
        builderContext.append(" yt-analytics=\"");
        // yt-analytics tags the link with the toolbar action key "assignToMe", built by
        // StatisticsUtil.
        builderContext.append(StatisticsUtil.getToolbarAction("assignToMe"));
        builderContext.append("\"");
        // The javascript:void(0) href keeps the link from navigating when it is clicked.
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Assign_to_me", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // This command is the assignee alias followed by a single space. For example, an alias
        // "Assignee" gives p0="Assignee ". The trailing space separates the alias from whatever
        // text follows it.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssignToCommand())));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The ref path "commandItem" is used again for the "Open Command Dialog" link. The two
        // links get different ids only because their third checkId argument differs: the assign
        // command text here, an empty string there.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), ((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssignToCommand())));
        builderContext.append("\"");
        builderContext.append(" yt-analytics=\"");
        builderContext.append(StatisticsUtil.getToolbarAction("assignTo"));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Assign_to", builderContext);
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
      }
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCommentCommandItem"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The comment command name is localized to the application locale. The same value goes into
      // the id below and into the findGlobal argument list in the closing script, so all three
      // must stay the same for the tooltip to find this button.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PredefinedCommandType.comment.getName(ApplicationMetaDataImpl.getLocale()))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCommentCommandItem"), PredefinedCommandType.comment.getName(ApplicationMetaDataImpl.getLocale()))));
      builderContext.append("\"");
      // For a new issue, the comment button is rendered but disabled.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue")) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" class=\"jt-button ring-btn btn_wide\"");
      builderContext.append(" yt-analytics=\"");
      builderContext.append(StatisticsUtil.getToolbarAction("comment"));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-toolbar-ico sb-comment-ico font-icon icon-comment\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Parameters for the ctms child: asLinks, hasTags and three values passed straight through
    // from this component's own parameters, which may be null if the caller omitted them.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
    childTemplateParameters.put("hasTags", ((boolean) hasTags));
    childTemplateParameters.put("tagsChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
    childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    childTemplateParameters.put("singleIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("singleIssue"));
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // A child kept from the previous build under the name "ctms" is reused and only its parameters
    // are replaced; otherwise a new child is created under this parent. With no current component,
    // a detached child is created with no parent and no name.
    if (parentTemplateComponent != null) {
      final String childTemplateName = "ctms";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new CommandsToolbarMiddleSubpart_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new CommandsToolbarMiddleSubpart_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set on both branches, so a reused child and a new child are both addressable
    // as "ctms".
    childTemplateComponent.setRefName("ctms");
    parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      // Registers the child under its template name so that a later build can find it again
      // through getOldChildTemplateComponent.
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child at this exact point, so its markup sits between the first button group and
    // the command menu group.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    // The class depends on asLinks. When it is false, the class is "ring-btn-group " with a
    // trailing space; when it is true, the class is " btn-group_first" with a leading space.
    builderContext.append("<div class=\"");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("ring-btn-group");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("btn-group_first");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandMenu"))));
    builderContext.append("\"");
    // The class list always starts with the menu and ring classes. asLinks true adds
    // "yt-btn_as-link " and asLinks false adds " btn_wide", so exactly one mode-specific class
    // appears.
    builderContext.append(" class=\"jt-menu-button ring-btn ring-btn-group__last ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("yt-btn_as-link");
    }
    builderContext.append(" ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("btn_wide");
    }
    builderContext.append("\"");
    builderContext.append(" data-toggle-onclick=\"true\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-toolbar-ico sb-cmd-ico font-icon icon-command-window\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The ctas child receives only the caller's "actions" value, cast to a raw Iterable. It is
    // built the same way as ctms, with reuse by name.
    Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
    childTemplateParameters1.put("actions", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("actions"));
    TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (parentTemplateComponent1 != null) {
      final String childTemplateName = "ctas";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new CommandsToolbarActionsSubpart_HtmlTemplateComponent(parentTemplateComponent1, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new CommandsToolbarActionsSubpart_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("ctas");
    parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent1 != null) {
      parentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The child is rendered inside the open jt-menu list, so its output comes before the separator
    // and the fixed command items below.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendIndent();
    // A labelled separator, with localized text, divides the child's items from the command dialog
    // entries.
    builderContext.append("<li class=\"jt-menu-separator\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Command_Dialog", builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // An empty command text is passed, so both p0 and the id discriminator are empty, which keeps
    // this link distinct from the assign link that shares the "commandItem" ref path.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString("")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "")));
    builderContext.append("\"");
    builderContext.append(" yt-analytics=\"");
    builderContext.append(StatisticsUtil.getToolbarAction("openCommandDialog"));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Open_Command_Dialog{shortcut}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"lightText\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart._{command_dialog}", builderContext, HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation()));
        builderContext.append("</span>");
      }
    });
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // This link has no p0 attribute; its only inputs are the ref path and an id derived from
    // "repeatLastCommand".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("repeatLastCommand"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("repeatLastCommand"))));
    builderContext.append("\"");
    builderContext.append(" yt-analytics=\"");
    builderContext.append(StatisticsUtil.getToolbarAction("repeatLastCommand"));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Repeat_Last_Command_{shortcut}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"lightText\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart._{last_command}", builderContext, HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("RepeatLastCommand").getPresentation()));
        builderContext.append("</span>");
      }
    });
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The assign tooltip script is written only in button mode, the only mode that can render the
    // assign menu. The assign menu may still be missing when no assignee field exists, so the
    // emitted script tests _assignMenuInstance before creating the tooltip.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the "__JAVASCRIPT_CONTENT__" content block, which is opened here and
      // closed by endContentBlock, rather than into the inline markup.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("var _assignMenuInstance = cr.findGlobal(\"");
      // The widget id comes from the component's "assignMenu" widget, and
      // JsStringUtil.stringLiteral escapes it for use inside the double-quoted JavaScript string.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "assignMenu"))));
      builderContext.append("\", []);");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("if (_assignMenuInstance) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("new charisma.smartui.Tooltip(Webr.component.Menu.getMenu(_assignMenuInstance, true).anchor, \"");
      // The tooltip text is escaped as a JavaScript string literal, not as HTML, because it is
      // placed inside script code.
      builderContext.append(JsStringUtil.stringLiteral(((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssignTooltip()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // This block is written in both modes and attaches tooltips to the command menu and the
    // comment button.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // The command menu is found with an empty argument list, and its tooltip includes the command
    // dialog shortcut from getCommandDialogTooltip.
    builderContext.append("new charisma.smartui.Tooltip(Webr.component.Menu.getMenu(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commandMenu"))));
    builderContext.append("\", []), true).anchor, \"");
    builderContext.append(JsStringUtil.stringLiteral(((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCommandDialogTooltip()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addCommentCommandItem"))));
    // The comment button is found with the localized comment command name as its single argument.
    // This matches the p0 and id discriminator written for the button, so changing one without the
    // other breaks the lookup.
    builderContext.append("\", [\"");
    builderContext.append(JsStringUtil.stringLiteral(PredefinedCommandType.comment.getName(ApplicationMetaDataImpl.getLocale())));
    builderContext.append("\"]), true), \"");
    builderContext.append(JsStringUtil.stringLiteral(((CommandsToolbarPart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAddCommentTooltip()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string followed by a newline leaves a blank line after the closing div.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children as renderTemplate, ctms and then ctas with identical parameters,
   * but calls buildComponentTree instead of rendering, so no markup is produced. hasTags is read
   * from the field as the last before-render handler set it, and is false before any render has
   * run.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
    childTemplateParameters.put("hasTags", ((boolean) hasTags));
    childTemplateParameters.put("tagsChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
    childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    childTemplateParameters.put("singleIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("singleIssue"));
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (parentTemplateComponent != null) {
      final String childTemplateName = "ctms";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new CommandsToolbarMiddleSubpart_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Unlike the render path, registration happens inside the parent branch, since no parent
      // exists to register with otherwise.
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the child is created through the single-argument constructor,
      // which gives it the default template name of that class.
      childTemplateComponent = new CommandsToolbarMiddleSubpart_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
    childTemplateParameters1.put("actions", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("actions"));
    TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (parentTemplateComponent1 != null) {
      final String childTemplateName = "ctas";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new CommandsToolbarActionsSubpart_HtmlTemplateComponent(parentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      parentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      // Same detached case for ctas: a standalone child holding only the actions parameter.
      childTemplateComponent1 = new CommandsToolbarActionsSubpart_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Builds "<first alias> " from the assignee field prototype, which the annotation marks
   * nullable. renderTemplate calls this only after hasAssigneeField returns true. getFirstAlias
   * returns a builder, so append returns it and toString produces the final text.
   */
  private String getAssignToCommand() {
    final @Nullable Entity prototype = (((SuppliedField) ServiceLocator.getBean("issueAssignee")).getPrototypeNullable());
    return (((IssueAssigneeService) ServiceLocator.getBean("issueAssigneeService")).getFirstAlias(prototype)).append(" ").toString();
  }

  /**
   * Joins the first alias with the localized "me" word, with no separator added here. If the alias
   * were "for" and the word "me", the result would be "forme", unless the localized text itself
   * starts with a space.
   */
  private String getAssignToMeCommand() {
    final @Nullable Entity prototype = (((SuppliedField) ServiceLocator.getBean("issueAssignee")).getPrototypeNullable());
    return (((IssueAssigneeService) ServiceLocator.getBean("issueAssigneeService")).getFirstAlias(prototype)).append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.single_user_field_type.me")).toString();
  }

  /**
   * Returns true when an assignee prototype exists. EntityOperations.equals against null returns
   * true when the prototype is absent, and the negation turns that into false.
   */
  private boolean hasAssigneeField() {
    return !(EntityOperations.equals(((SuppliedField) ServiceLocator.getBean("issueAssignee")).getPrototypeNullable(), null));
  }

  /**
   * Fills the {shortcut} slot with the raw presentation of the "CommandDialog" key stroke. The
   * caller escapes the whole result as a JavaScript literal.
   */
  public String getCommandDialogTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandsToolbarPart.Command_Dialog_{shortcut}", ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation());
  }

  /**
   * A plain localized label with no parameters. It is used only in the button-mode assign menu
   * script.
   */
  public String getAssignTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandsToolbarPart.Assign");
  }

  /**
   * Fills {shortcut} with the presentation of the "AddComment" key stroke. The result becomes the
   * comment button tooltip in the closing script.
   */
  public String getAddCommentTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandsToolbarPart.Add_comment_{shortcut}", ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddComment").getPresentation());
  }
}
