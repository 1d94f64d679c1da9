/*
 * Renders a toolbar group as HTML: a div that holds an add-file menu child (only when asLinks is
 * false), a link menu button with one list entry per link role, and then either a tags child
 * component (when hasTags is true) or a single add-tag button. onEnter must run before rendering,
 * because it puts false in for missing asLinks and hasTags flags, and both render paths unbox
 * them. doBuildComponentTree creates the same "afm" and "utt" children under the same conditions
 * as renderTemplate, so the component tree matches the markup. On each pass, a child left from an
 * earlier render is looked up by name and reused with a fresh parameter map. Tooltip scripts are
 * written into the "__JAVASCRIPT_CONTENT__" block and find their elements by the widget ids of
 * addLinkMenu and commandItem.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.statistics.StatisticsUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IField;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose constructors differ only in which action controller, parent, name and
 * parameter map they pass to TemplateComponent, with null for the ones they omit.
 */
public class CommandsToolbarMiddleSubpart_HtmlTemplateComponent extends TemplateComponent {
  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors without a parent or a controller fix the template name to
   * "CommandsToolbarMiddleSubpart". The factory's no-argument create() uses the one below.
   */
  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "CommandsToolbarMiddleSubpart", templateParameters);
  }

  public CommandsToolbarMiddleSubpart_HtmlTemplateComponent() {
    super(null, null, "CommandsToolbarMiddleSubpart");
  }

  /**
   * Defaults asLinks and hasTags to false only when they are absent or null, and keeps any value
   * the caller set. Without this step, the (Boolean) casts in renderTemplate and
   * doBuildComponentTree would unbox null and throw a NullPointerException.
   */
  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("asLinks") == null) {
      getTemplateParameters().put("asLinks", false);
    }
    if (getTemplateParameters().get("hasTags") == null) {
      getTemplateParameters().put("hasTags", false);
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id goes through ParameterUtil, with the full labeled input name of
    // commandsToolbarMiddleSubpart passed as the default value.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandsToolbarMiddleSubpart"));
    // The refresh element id is set before the hidden check, so it is registered even when
    // tryRenderHidden handles the render and the method returns early.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandsToolbarMiddleSubpart"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandsToolbarMiddleSubpart"))));
    builderContext.append("\"");
    // The class attribute always gets the separating space. With asLinks false it reads
    // "ring-btn-group ", and with asLinks true it reads " btn-group_first".
    builderContext.append(" class=\"");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("ring-btn-group");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      builderContext.append("btn-group_first");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The add-file menu appears only in button mode. The "afm" child from an earlier render is
    // reused and given a new empty parameter map; otherwise a new one is made. If there is no
    // current component, a parentless instance is built and is not registered as a child.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      TemplateComponent _templateComponent_0;
      final Map<String, Object> _templateParams_0 = TemplateComponent.newParamsMap();
      final TemplateComponent _parentTemplComp = builderContext.getCurrentTemplateComponent();
      if (_parentTemplComp != null) {
        final String _templateName = "afm";
        _templateComponent_0 = builderContext.getOldChildTemplateComponent(_templateName);
        if (_templateComponent_0 == null) {
          _templateComponent_0 = new AddFileMenu_HtmlTemplateComponent(_parentTemplComp, _templateName, _templateParams_0);
        } else {
          _templateComponent_0.setTemplateParameters(_templateParams_0);
        }
      } else {
        _templateComponent_0 = new AddFileMenu_HtmlTemplateComponent(null, null, null, _templateParams_0);
      }
      _templateComponent_0.setRefName("afm");
      final TemplateComponent _parentTemplComp_chl = builderContext.getCurrentTemplateComponent();
      if (_parentTemplComp_chl != null) {
        _parentTemplComp_chl.addChildTemplateComponent(_templateComponent_0.getTemplateName(), _templateComponent_0);
      }
      // Builds the child directly into the same builder, so its markup appears inside this div
      // before the link button.
      TemplateComponent.buildTemplateComponent(_templateComponent_0, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addLinkMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addLinkMenu"))));
    builderContext.append("\"");
    // The link button class ends with "yt-btn_as-link " when asLinks is true, or with " btn_wide"
    // when it is false, in the same way as the container class above.
    builderContext.append(" class=\"jt-menu-button ring-btn ");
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
    builderContext.append("<span class=\"sb-toolbar-ico sb-link-ico font-icon icon-link-2\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"jt-menu-btn-arrow\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Writes one list item per role returned by IssueLinkPrototypeImpl.getLinkRoles(), all sharing
    // the commandItem ref path. An empty role list still writes the empty ul.
    for (String lt : IssueLinkPrototypeImpl.getLinkRoles()) {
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
      // p0 is the role with a space appended, passed through the typeConvertManager bean and then
      // HTML-escaped. For example, a role "relates to" gives p0 "relates to ".
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(lt + " ")));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id is derived from the commandItem input name plus the same role-and-space string that
      // p0 carries.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), lt + " ")));
      builderContext.append("\"");
      builderContext.append(" yt-analytics=\"");
      // The analytics value comes from StatisticsUtil and is written without HTML escaping, unlike
      // the other attribute values here.
      builderContext.append(StatisticsUtil.getToolbarAction("addLinkClick"));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // The visible label is the escaped role without the trailing space.
      builderContext.append(HtmlStringUtil.html(lt));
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
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The tooltip script goes into the JavaScript content block instead of inline markup. It looks
    // up the menu by the addLinkMenu widget id, with an empty argument list, and anchors the
    // localized add-link text above it. Both strings pass through JsStringUtil.stringLiteral
    // before they are placed inside quotes.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip(Webr.component.Menu.getMenu(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addLinkMenu"))));
    builderContext.append("\", []), true, false).anchor, \"");
    builderContext.append(JsStringUtil.stringLiteral(((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAddLinkTooltip()));
    builderContext.append("\", charisma.smartui.TooltipDirection.TOP, true);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // With tags enabled, the tag UI comes from the "utt" child. The child receives asLinks,
    // tagsChanged, filterData and singleIssue copied from this component's parameters. The casts
    // only check types, so a missing entry is passed on as null.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasTags"))) {
      TemplateComponent _templateComponent_1;
      final Map<String, Object> _templateParams_1 = TemplateComponent.newParamsMap();
      _templateParams_1.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
      _templateParams_1.put("tagsChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
      _templateParams_1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      _templateParams_1.put("singleIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("singleIssue"));
      final TemplateComponent _parentTemplComp_0 = builderContext.getCurrentTemplateComponent();
      if (_parentTemplComp_0 != null) {
        final String _templateName_0 = "utt";
        _templateComponent_1 = builderContext.getOldChildTemplateComponent(_templateName_0);
        if (_templateComponent_1 == null) {
          _templateComponent_1 = new UsersToolbarTags_HtmlTemplateComponent(_parentTemplComp_0, _templateName_0, _templateParams_1);
        } else {
          _templateComponent_1.setTemplateParameters(_templateParams_1);
        }
      } else {
        _templateComponent_1 = new UsersToolbarTags_HtmlTemplateComponent(null, null, null, _templateParams_1);
      }
      // Setting the ref name and registering the child under its template name follow the same
      // pattern as the "afm" child above.
      _templateComponent_1.setRefName("utt");
      final TemplateComponent _parentTemplComp_chl = builderContext.getCurrentTemplateComponent();
      if (_parentTemplComp_chl != null) {
        _parentTemplComp_chl.addChildTemplateComponent(_templateComponent_1.getTemplateName(), _templateComponent_1);
      }
      TemplateComponent.buildTemplateComponent(_templateComponent_1, builderContext);
    } else {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // getAddTagCommand is called three times in this branch (for p0, the id and the script), and
      // each call repeats the bean lookups. The three results agree only while the locale and the
      // tag field presentation stay the same during the render.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAddTagCommand())));
      builderContext.append("\"");
      builderContext.append(" p1=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(1)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id includes both the command text and 1, matching p0 and p1, so the id is tied to this
      // command and not to a link-role entry.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), ((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAddTagCommand(), 1)));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ");
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
        builderContext.append("yt-btn_as-link");
      }
      builderContext.append(" ");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
        builderContext.append("btn_wide");
      }
      builderContext.append("\"");
      // This analytics value is a literal, while the link entries get theirs from StatisticsUtil.
      builderContext.append(" yt-analytics=\"topToolbar:addTagClick\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-toolbar-ico sb-tag-ico font-icon icon-tag\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // This tooltip finds the button by the commandItem widget id with the argument list
      // [command, 1], which repeats the p0 and p1 values written on the button. It is wrapped with
      // $(...) instead of going through the menu lookup used for the link button.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("new charisma.smartui.Tooltip($(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "commandItem"))));
      builderContext.append("\", [\"");
      builderContext.append(JsStringUtil.stringLiteral(((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAddTagCommand()));
      builderContext.append("\", 1])), \"");
      builderContext.append(JsStringUtil.stringLiteral(((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAddTagTooltip()));
      builderContext.append("\", charisma.smartui.TooltipDirection.TOP, true);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    // Closes the container div opened at the top. Every branch above leaves the indent level where
    // it found it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child components without writing markup, using the same conditions as
   * renderTemplate: "afm" when asLinks is false and "utt" when hasTags is true. That keeps the
   * component tree consistent with what renderTemplate produces. Children are reused by name or
   * created, then registered with the current component. A parentless fallback uses the
   * parameter-only constructor.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"))) {
      TemplateComponent _templateComponent_0;
      final Map<String, Object> _templateParams_0 = TemplateComponent.newParamsMap();
      final TemplateComponent _parentTemplComp = builderContext.getCurrentTemplateComponent();
      if (_parentTemplComp != null) {
        final String _templateName = "afm";
        _templateComponent_0 = builderContext.getOldChildTemplateComponent(_templateName);
        if (_templateComponent_0 != null) {
          _templateComponent_0.setTemplateParameters(_templateParams_0);
        } else {
          _templateComponent_0 = new AddFileMenu_HtmlTemplateComponent(_parentTemplComp, _templateName, _templateParams_0);
        }
        _parentTemplComp.addChildTemplateComponent(_templateComponent_0.getTemplateName(), _templateComponent_0);
      } else {
        _templateComponent_0 = new AddFileMenu_HtmlTemplateComponent(_templateParams_0);
      }
      TemplateComponent.buildComponentTree(_templateComponent_0, builderContext);
    }
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasTags"))) {
      TemplateComponent _templateComponent_1;
      final Map<String, Object> _templateParams_1 = TemplateComponent.newParamsMap();
      // The parameters passed to "utt" must stay the same as the ones built in renderTemplate, so
      // that both passes configure the child alike.
      _templateParams_1.put("asLinks", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks"));
      _templateParams_1.put("tagsChanged", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
      _templateParams_1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      _templateParams_1.put("singleIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("singleIssue"));
      final TemplateComponent _parentTemplComp_0 = builderContext.getCurrentTemplateComponent();
      if (_parentTemplComp_0 != null) {
        final String _templateName_0 = "utt";
        _templateComponent_1 = builderContext.getOldChildTemplateComponent(_templateName_0);
        if (_templateComponent_1 != null) {
          _templateComponent_1.setTemplateParameters(_templateParams_1);
        } else {
          _templateComponent_1 = new UsersToolbarTags_HtmlTemplateComponent(_parentTemplComp_0, _templateName_0, _templateParams_1);
        }
        _parentTemplComp_0.addChildTemplateComponent(_templateComponent_1.getTemplateName(), _templateComponent_1);
      } else {
        _templateComponent_1 = new UsersToolbarTags_HtmlTemplateComponent(_templateParams_1);
      }
      TemplateComponent.buildComponentTree(_templateComponent_1, builderContext);
    }
  }

  /**
   * Builds the command text from the localized name of the predefined add command, a space, the
   * tag field's presentation and a trailing space. For example, a command name "add" and a
   * presentation "tag" give "add tag ".
   */
  private String getAddTagCommand() {
    return PredefinedCommandType.add.getName(ApplicationMetaDataImpl.getLocale()) + " " + ((IField) ServiceLocator.getBean("predefinedFieldTag")).getPresentation() + " ";
  }

  /**
   * Looks up the localized text for key CommandsToolbarPart.Attach on each call. It is used as the
   * add-tag button tooltip.
   */
  public String getAddTagTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandsToolbarPart.Attach");
  }

  /**
   * Looks up the localized text for key CommandsToolbarPart.Add_link on each call. It is used as
   * the link menu tooltip.
   */
  public String getAddLinkTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandsToolbarPart.Add_link");
  }
}
