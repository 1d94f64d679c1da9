/*
 * Renders an attach-file dropdown: a toggle button showing a paper-clip icon and a caret, then a
 * list of three links for uploading a file, uploading it securely, and pasting an image to edit.
 * onEnter supplies a default for the "allowRegularUiUpdate" template parameter, which
 * renderTemplate reads to choose extra icon classes. All three links share the "fileItem" ref path
 * and differ only by the FileAction passed as p0. Rendering also emits a script that enables the
 * menu only while at most one issue is selected or a new issue is shown, and attaches a localized
 * tooltip. setVisible later sends client script that shows or hides the same "addFileMenu" widget.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.statistics.StatisticsUtil;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddFileMenu_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor receives either a parent component or an action controller and passes null
   * for the other to the superclass; the map-only and no-argument forms fix the template name to
   * "AddFileMenu".
   */
  public AddFileMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddFileMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AddFileMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddFileMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public AddFileMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddFileMenu", templateParameters);
  }

  public AddFileMenu_HtmlTemplateComponent() {
    super(null, null, "AddFileMenu");
  }

  /**
   * renderTemplate casts this parameter to Boolean and unboxes it in two conditions, and unboxing
   * null throws NullPointerException. A parameter that is absent, or explicitly mapped to null, is
   * therefore replaced with false, while any value the caller did supply is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Markup is appended strictly in document order: the button, then the menu list, then a script
   * content block. Every increaseIndent is matched by a decreaseIndent, so moving or removing a
   * nested element without its pair shifts the indentation of everything written after it.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // The "addFileMenu" ref path written here names the same widget that the generated script and
    // setVisible later look up by widget id.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addFileMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId runs over the full labeled input name, and its result is HTML-escaped before it goes
    // into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addFileMenu")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button ring-btn btn_wide\"");
    builderContext.append(" data-toggle-onclick=\"true\" data-open-left=\"true\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-toolbar-ico sb-attach-ico font-icon icon-paper-clip ");
    // This condition and the negated one below choose between two classes, so each render emits
    // exactly one of them: with the default false, the paper-clip span gets no extra class and the
    // caret span gets yt-icon_caret-down; with true, the paper clip gets
    // attach-wrapper__action_icon and the caret gets none.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
      builderContext.append("attach-wrapper__action_icon");
    }
    builderContext.append("\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down ");
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
      builderContext.append("yt-icon_caret-down");
    }
    builderContext.append("\"></span>");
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
    // All three links use the same "fileItem" ref path, so the p0 attribute written next is the
    // only thing that tells the actions apart.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The FileAction is turned into text by the "typeConvertManager" bean and HTML-escaped before
    // it is placed in p0.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(FileAction.UPLOAD_FILE)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // FileAction is part of the input to checkId, so the three links, although built from the same
    // labeled input name, pass different arguments when their ids are produced.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.UPLOAD_FILE})));
    builderContext.append("\"");
    builderContext.append(" class=\"yt-attach yt-attach_file\"");
    builderContext.append(" yt-analytics=\"");
    // The analytics value comes from StatisticsUtil for the "attachFile" toolbar action and,
    // unlike the localized text, is appended without HTML escaping.
    builderContext.append(StatisticsUtil.getToolbarAction("attachFile"));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Link text is the localized message, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File")));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"lightText\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("&nbsp;(");
    // The shortcut hint is the presentation of the "AddFile" keystroke from the "keyContainer"
    // bean, escaped and wrapped in parentheses after a non-breaking space.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddFile").getPresentation()));
    builderContext.append(")");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The secure-upload item follows the same pattern with FileAction.UPLOAD_FILE_SECURELY and the
    // "attachFilePrivate" analytics action, but shows no shortcut hint.
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(FileAction.UPLOAD_FILE_SECURELY)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.UPLOAD_FILE_SECURELY})));
    builderContext.append("\"");
    builderContext.append(" class=\"yt-attach yt-attach_file-securely\"");
    builderContext.append(" yt-analytics=\"");
    builderContext.append(StatisticsUtil.getToolbarAction("attachFilePrivate"));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_File_Securely")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The paste-image item uses a literal analytics value instead of one from StatisticsUtil.
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(FileAction.PASTE_IMAGE)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.PASTE_IMAGE})));
    builderContext.append("\"");
    builderContext.append(" class=\"yt-attach yt-attach_clipboard\"");
    builderContext.append(" yt-analytics=\"imageEditor:attachAndEditClick\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Attachments.Attach_Image_and_Edit")));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // These two empty appends write nothing between their indents and newlines, so they add only
    // blank indented lines.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"lightText\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("(");
    // The hint shows the "PasteFromClipboard" keystroke and, unlike the first item, has no leading
    // non-breaking space.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getPresentation()));
    builderContext.append(")");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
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
    builderContext.appendNewLine();
    // Everything from here to endContentBlock goes into the named "__JAVASCRIPT_CONTENT__" block
    // rather than inline with the markup.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("//enable/disable attach menu");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("trace(\"CommandToolbar created!\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("CommandToolbarGuard.registerHandlers(Webr.component.Menu.getMenu(cr.findGlobal(\"");
    // The widget id is escaped as JavaScript string-literal content because it is placed between
    // the quotes of the cr.findGlobal call; the same lookup is repeated wherever the script needs
    // the menu.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))));
    // The generated handler function ignores its event argument and always returns true.
    builderContext.append("\", []), true), function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return true;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, {checkedItemsUpdated: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.component.Menu.getMenu(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))));
    // checkedItemsUpdated enables the menu only while the selected issue count is at most one:
    // with 0 or 1 selected it is enabled, with 2 it is disabled.
    builderContext.append("\", []), true).setEnabled(commonController.getSelectedIssuesCount() <= 1);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, newIssueIsShown: function (shown) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.component.Menu.getMenu(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))));
    // newIssueIsShown enables the menu whenever shown is true; otherwise it applies the same count
    // check, so with shown false and 3 issues selected the menu is disabled.
    builderContext.append("\", []), true).setEnabled(shown ?true :(commonController.getSelectedIssuesCount() <= 1));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The tooltip is attached to the menu's anchor element, uses the localized "General.Attach"
    // text escaped as JavaScript string content, and uses TooltipDirection.TOP.
    builderContext.append("new charisma.smartui.Tooltip(Webr.component.Menu.getMenu(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))));
    builderContext.append("\", []), true).anchor, \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Attach")));
    builderContext.append("\", charisma.smartui.TooltipDirection.TOP, true);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // A final empty append that leaves only an indented blank line after the script block.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Queues an eval command response instead of re-rendering: the script body is built into a
   * string by ContentBuilder and run on the client, where it finds the CommandToolbarGuard for the
   * "addFileMenu" widget and calls setVisible on it.
   */
  public void setVisible(final boolean visible) {
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("CommandToolbarGuard.get(Webr.component.Menu.getMenu(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addFileMenu"))));
        builderContext.append("\", []), true)).setVisible(");
        // Boolean.toString yields the bare words true or false, which the generated script reads
        // as a JavaScript boolean literal.
        builderContext.append(Boolean.toString(visible));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
}
