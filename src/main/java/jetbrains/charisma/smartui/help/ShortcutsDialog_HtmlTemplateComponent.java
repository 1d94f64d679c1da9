/*
 * Renders a modal help dialog listing keyboard shortcuts, each row pairing a key combination with
 * its description. onEnter reads the user's browser and operating system from the user agent into
 * two fields. renderTemplate then passes those fields to almost every keystroke lookup, so the key
 * text fits that client. This means onEnter has to run before rendering, or the fields are still
 * null when read. renderTemplate writes all markup through a TBuilderContext, pulling keystrokes
 * from the "keyContainer" bean, paste keys from the "attachmentUtils" bean and labels from the
 * "localizer" bean. showDlg queues refresh, load and show commands for the dialog.
 */
package jetbrains.charisma.smartui.help;

import java.util.Map;

import jetbrains.charisma.misc.DocumentationLink;
import jetbrains.charisma.smartui.panel.attachment.AttachmentUtils;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the dialog named "ShortcutsDialog". Its only state is the detected
 * operating system and browser. Its markup comes from renderTemplate, while showDlg drives its
 * display from server code.
 */
public class ShortcutsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Operating system detected in onEnter. It is passed to getPresentation for every keystroke row,
   * including the rows that pin the browser to Internet Explorer, so even those rows still vary
   * with the client's OS.
   */
  private UserOS os;
  /**
   * Browser detected in onEnter. Most keystroke rows use it, but not the IncreaseIssueVisibility,
   * DecreaseIssueVisibility and ExpandCollapseExceptions_IDEA rows, which pass
   * UserBrowser.INTERNET_EXPLORER in its place.
   */
  private UserBrowser browser;

  // constructors
  public ShortcutsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Builds a child of an existing template component with no action controller of its own: null
    // fills the controller slot, while the caller chooses the template name and parameters.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the constructor above but without template parameters, so the superclass's
   * three-argument form is used.
   */
  public ShortcutsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Attaches directly to an action controller with no parent component, the reverse of the two
   * constructors above.
   */
  public ShortcutsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form, where both controller and parent may be supplied. Each other constructor is this
   * call with one or more arguments fixed to null, or with the name fixed to "ShortcutsDialog".
   */
  public ShortcutsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance with neither controller nor parent. The template name is fixed to
   * "ShortcutsDialog" and only the parameters vary.
   */
  public ShortcutsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ShortcutsDialog", templateParameters);
  }
  /**
   * Standalone instance with the fixed "ShortcutsDialog" name and no parameters at all.
   */
  public ShortcutsDialog_HtmlTemplateComponent() {
    super(null, null, "ShortcutsDialog");
  }

  /**
   * Entry hook that snapshots the client's browser and OS from UserAgentUtil. The values stay in
   * the fields until this hook runs again, so one render reads the user agent once rather than
   * once for each of the many rows.
   */
  protected void onEnter() {
    this.browser = UserAgentUtil.getUserBrowser();
    this.os = UserAgentUtil.getUserOS();
  }

  /**
   * Writes the complete dialog markup. Every opening tag is matched by a closing tag, and every
   * increaseIndent by a decreaseIndent. Adding or removing a row must keep both the tags and the
   * indent calls paired, or every later line shifts its indentation and the element nesting
   * breaks. rootMap is consulted only by tryRenderHidden.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // Derives the element id from the labeled input name of the "shorcutsDlg" element. The same
    // expression goes to checkId below when the outer div's id attribute is written, so the
    // refresh id and the rendered id come from one source and must change together.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcutsDlg")});
    // The id is registered before any output, so it is set whether the body is rendered below or
    // skipped.
    setRefreshElementId(id);

    // When tryRenderHidden reports true, nothing else of the dialog is written and the method
    // returns at once; only the refresh id set above remains in effect.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // Outer dialog container. Its cn attribute holds the reference path for "shorcutsDlg", the
    // same name string that showDlg passes to getParameterString when it makes the dialog visible.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shorcutsDlg"));
    builderContext.append("\"");
    // Template parameter attributes are inserted right after cn on each of the four named
    // elements: this div, the two tool links and the close button. All four therefore carry the
    // same parameter set.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcutsDlg")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel shortcutsDlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Tools strip holding two links. Like the outer div, each gets its own cn reference path,
      // template parameter attributes and an id checked through checkId.
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tools\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // Focus link, named "getFocus" in both its cn path and its labeled id.
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-dialod-focus\"");
        // This link has no content at all. Because it is an anchor with an href it can still take
        // keyboard focus, and javascript:void(0) keeps a click from navigating away.
        builderContext.append(" href=\"javascript:void(0)\"></a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Close link, named "shorcutsDlgClose". It is built the same way as the focus link, so the
        // same checkId and cn rules apply.
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shorcutsDlgClose"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcutsDlgClose")})));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-dialog-close\"");
        // The close link's only content is a non-breaking space, so unlike the focus link this
        // anchor is not empty.
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
      }
      // Closing the tools strip. decreaseIndent comes before appendIndent so the closing tag lands
      // at the same depth as its opening tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Title bar of the dialog. Its single line of text is produced by the localizer call below
      // rather than by an append.
      builderContext.append("<div class=\"jt-panel-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // The localizer writes the title straight into the builder context. The application name
        // from the "centralManager" bean is passed through HtmlStringUtil.html first, as the key
        // texts are, and then becomes the message argument.
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ShortcutsDialog.{YouTrack}_Shortcuts", builderContext, new Object[]{HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())});
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Body wrapper. Its center region spans the full width and holds the shortcut table plus the
      // help link; the south region after it holds the close button.
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div");
          // Hints panel holding the panel content. Everything down to the help link is nested
          // inside it, so its closing tags come only after the link block.
          builderContext.append(" class=\"jt-panel hints\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-panel-content\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              // Outer table. It has a first row with one cell holding a rule, then a second row of
              // two cells. Each of those cells holds its own nested table: sixteen rows on the
              // left, one of them a separator, and thirteen rows on the right.
              builderContext.append("<table class=\"shortcuts\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                // Rule row at the top of the outer table. Its only content is a horizontal rule,
                // so it makes no keystroke lookup.
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  builderContext.append("<td colspan=\"4\">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    builderContext.appendIndent();
                    builderContext.append("<hr/>");
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                // Row holding the two columns. Its first cell wraps the left nested table and its
                // second cell wraps the right one.
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  builderContext.append("<td>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    builderContext.appendIndent();
                    // Left nested table. Each row is a right-aligned cell with the key text in a
                    // span of class "shortcut", followed by a cell with the description. A
                    // separator row splits the first two entries from the rest.
                    builderContext.append("<table>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        // Standard row pattern. For id "ToggleSearchField" this writes one line: a
                        // right-aligned cell, a "shortcut" span holding
                        // getKeyStroke("ToggleSearchField").getPresentation(os, browser), then a
                        // cell holding that stroke's getDescription(), both passed through
                        // HtmlStringUtil.html. The bean is fetched by name and the stroke looked
                        // up by its string id twice per row, so renaming a key id means editing
                        // both lookups.
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // The presentation depends on the detected os and browser, so the same
                        // keystroke can show different text on two clients. The description takes
                        // no such arguments.
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ToggleSearchField").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ToggleSearchField").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      // NewIssue row. It repeats the pattern above with only the key id changed,
                      // in both of its lookups.
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      // Separator row. Its single cell spans both columns of the nested table and
                      // holds only a rule, so no keystroke is looked up.
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td colspan=\"2\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        {
                          builderContext.appendIndent();
                          builderContext.append("<hr/>");
                          builderContext.appendNewLine();
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      // Paging and jumping rows, NextPage through GoToLast. Each follows the
                      // standard pattern with the detected browser.
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToFirst").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToFirst").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToLast").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("GoToLast").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // Unlike its neighbouring rows, this one fixes the browser argument to
                        // UserBrowser.INTERNET_EXPLORER. The key text is therefore computed for
                        // that browser on every client and varies only with the detected os.
                        // Switching it to the browser field would change what other browsers show.
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("IncreaseIssueVisibility").getPresentation(os, UserBrowser.INTERNET_EXPLORER)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("IncreaseIssueVisibility").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // Uses the same fixed browser as the row above, so both visibility keys
                        // are presented on the same terms.
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("DecreaseIssueVisibility").getPresentation(os, UserBrowser.INTERNET_EXPLORER)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("DecreaseIssueVisibility").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // Selection, expand and collapse rows return to using the detected
                        // browser.
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssue").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssue").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandIssue").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandIssue").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseIssue").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseIssue").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // SelectIssueIdSummary and then SelectIssueId. The two rows differ only in
                        // their key ids, so each must stay tied to its own description lookup.
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssueIdSummary").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssueIdSummary").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssueId").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectIssueId").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      // Composite row. Its key cell shows two alternative keystrokes joined by a
                      // localized "or", and its description comes from the second keystroke id
                      // only.
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        // The localizer gets three callbacks instead of strings, in the order
                        // first key, separator, second key, along with the message keyed
                        // "ShortcutsDialog.{shortcut}{or}{another_shortcut}". Each callback writes
                        // its markup straight into the TBuilderContext it is handed. None of them
                        // calls appendIndent or appendNewLine, so their output stays inline within
                        // the cell.
                        builderContext.append("<td align=\"right\">");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ShortcutsDialog.{shortcut}{or}{another_shortcut}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                          // First alternative: ExpandCollapseExceptions, presented for the
                          // detected os and browser and wrapped in a div of class "shortcut"
                          // instead of the span the other rows use.
                          public void invoke(final TBuilderContext builderContext) {
                            builderContext.append("<div");
                            builderContext.append(" class=\"shortcut\"");
                            builderContext.append(">");
                            builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions").getPresentation(os, browser)));
                            builderContext.append("</div>");
                          }
                        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                          // Separator between the two alternatives. A nested localizer call with
                          // no arguments writes the "or" text inside a div of class
                          // "align-center".
                          public void invoke(final TBuilderContext builderContext) {
                            builderContext.append("<div");
                            builderContext.append(" class=\"align-center\"");
                            builderContext.append(">");
                            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ShortcutsDialog.or", builderContext, new Object[]{});
                            builderContext.append("</div>");
                          }
                        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                          // Second alternative: ExpandCollapseExceptions_IDEA. Like the visibility
                          // rows it fixes the browser to INTERNET_EXPLORER, so only os changes its
                          // text.
                          public void invoke(final TBuilderContext builderContext) {
                            builderContext.append("<div");
                            builderContext.append(" class=\"shortcut\"");
                            builderContext.append(">");
                            builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions_IDEA").getPresentation(os, UserBrowser.INTERNET_EXPLORER)));
                            builderContext.append("</div>");
                          }
                        }});
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        // Description cell. Its text belongs to ExpandCollapseExceptions_IDEA, not
                        // to the first alternative, and it sits inside a div whose max-width is
                        // 65% of its container.
                        builderContext.append("<td>");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        {
                          builderContext.appendIndent();
                          builderContext.append("<div");
                          builderContext.append(" style=\"max-width: 65%\"");
                          builderContext.append(">");
                          builderContext.appendNewLine();
                          builderContext.increaseIndent();
                          {
                            builderContext.appendIndent();
                            builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandCollapseExceptions_IDEA").getDescription()));
                            builderContext.appendNewLine();
                          }
                          builderContext.decreaseIndent();
                          builderContext.appendIndent();
                          builderContext.append("</div>");
                          builderContext.appendNewLine();
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      // StarIssue row. The key span is written on its own indented line inside the
                      // cell, while the description cell is written inline; both lookups use the
                      // detected os and browser.
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        {
                          builderContext.appendIndent();
                          builderContext.append("<span");
                          builderContext.append(" class=\"shortcut\"");
                          builderContext.append(">");
                          builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("StarIssue").getPresentation(os, browser)));
                          builderContext.append("</span>");
                          builderContext.appendNewLine();
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        builderContext.append("<td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("StarIssue").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      // Last line inside the left nested table. The decreaseIndent that follows
                      // brings the closing tag back to the table's own depth.
                      builderContext.append("");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</table>");
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  // Right nested table. It uses the same row pattern as the left one but has no
                  // separator row.
                  builderContext.append("<td>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    builderContext.appendIndent();
                    builderContext.append("<table>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // EditIssue and SubmitIssueEdit rows, each looking up one stroke id twice
                        // in the standard way.
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SubmitIssueEdit").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SubmitIssueEdit").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // NewSubtask and then AddFile rows. They are unchanged from the standard
                        // pattern, so their text depends on both os and browser.
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewSubtask").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewSubtask").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddFile").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddFile").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // Both paste rows take their key text from the "attachmentUtils" bean
                        // rather than the key container, through a call with no os or browser
                        // argument. Their descriptions still come from the key container, here
                        // under "PasteFromClipboard". The key text and the description therefore
                        // come from two sources that must be changed together.
                        builderContext.append(HtmlStringUtil.html(((AttachmentUtils) ServiceLocator.getBean("attachmentUtils")).pasteWithPreviewHotkeyRepresentation()));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboard").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // Pairs pasteHotkeyRepresentation with the description of
                        // "PasteFromClipboardNoPreview", mirroring the row above with the preview
                        // variant swapped out.
                        builderContext.append(HtmlStringUtil.html(((AttachmentUtils) ServiceLocator.getBean("attachmentUtils")).pasteHotkeyRepresentation()));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PasteFromClipboardNoPreview").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        // Fully localized row. Both the "Any_Letter" label and its description are
                        // written by the localizer itself, with no keystroke lookup, so nothing in
                        // this row depends on os or browser.
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ShortcutsDialog.Any_Letter", builderContext, new Object[]{});
                        builderContext.append("</span></td><td>");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ShortcutsDialog.open_Command_Window_when_focus_is_on_the_list_of_issues", builderContext, new Object[]{});
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // CommandDialog and RepeatLastCommand rows, back to the standard keystroke
                        // pattern.
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("RepeatLastCommand").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("RepeatLastCommand").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // AddComment, SelectAll and QuickHelp rows follow the same pattern, each
                        // with two lookups by one id.
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddComment").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddComment").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectAll").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("SelectAll").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("QuickHelp").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("QuickHelp").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td align=\"right\"><span class=\"shortcut\">");
                        // Last row of the right table. After it, the nested table, its cell, the
                        // outer row and the outer table are closed in that order, each after a
                        // decreaseIndent.
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseExpandSidebar").getPresentation(os, browser)));
                        builderContext.append("</span></td><td>");
                        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseExpandSidebar").getDescription()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</table>");
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</table>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // Help link block, still inside the hints panel content, placed after the outer
              // table.
              builderContext.append("<div");
              builderContext.append(" class=\"moreHelp\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" target=\"_blank\" href=\"");
                // The href is the URL of DocumentationLink.SHORTCUTS_REFERENCE, passed through
                // HtmlStringUtil.html before it goes into the quoted attribute. target="_blank"
                // opens it in a new browsing context, so the page holding the dialog stays in
                // place.
                builderContext.append(HtmlStringUtil.html(DocumentationLink.SHORTCUTS_REFERENCE.getUrl()));
                builderContext.append("\">");
                builderContext.appendNewLine();
                // The link text is the localized "More_help" message followed by an &raquo; entity
                // on its own indented line. The localizer call writes no indent of its own before
                // the message.
                builderContext.increaseIndent();
                {
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ShortcutsDialog.More_help", builderContext, new Object[]{});
                  builderContext.appendIndent();
                  builderContext.append("&raquo;");
                  builderContext.appendNewLine();
                }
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
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // South region, right-aligned, holding only the close button inside a panel and its content
      // div.
      builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-panel-content\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // The close button carries its own cn reference path, parameter attributes and checked
            // id under the name "closeBtn", making it the fourth named element of this template.
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeBtn"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeBtn")})));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">");
            // The label comes from localizedMsg, which returns a string that is passed through
            // HtmlStringUtil.html and then appended. The other localized texts here are instead
            // written into the builder context by localizedMsgForTemplateContent.
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Close", new Object[]{})));
            builderContext.append("</button>");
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
  }


  /**
   * Shows the dialog from server code by queuing three command responses in a fixed order: refresh
   * this component, load it, then set the dialog widget visible. The visibility command is queued
   * last, after both responses for the component itself.
   */
  public void showDlg() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // The widget is looked up by the string that ParameterUtil returns for "shorcutsDlg", the same
    // name the outer div uses for cn. It is looked up twice: once as the target of the response,
    // and once for the widget id handed to HtmlDialog.setVisible with true.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("shorcutsDlg", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("shorcutsDlg", new Object[0])).getWidgetId(), true));
  }

}
