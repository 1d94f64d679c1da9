/*
 * Renders a div with id commandMenuActions that lists the issue actions in the "actions" template
 * parameter as menu links, and can re-render that div when asked. renderTemplate writes a
 * separator item with a localized heading, then one link per action, sorted by name. Each link
 * carries the action's command and a fixed value of 3 as parameters for the commandItemInstant
 * command. initEventHandlers binds the methodCall_refreshActions event to refreshActions, which
 * adds a refreshed copy of this template to the command response.
 */
package jetbrains.charisma.smartui.content;

import java.util.Comparator;
import java.util.Map;

import jetbrains.charisma.plugins.IssueAction;
import jetbrains.charisma.statistics.StatisticsUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommandsToolbarActionsSubpart_HtmlTemplateComponent extends TemplateComponent {

  public CommandsToolbarActionsSubpart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommandsToolbarActionsSubpart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommandsToolbarActionsSubpart_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommandsToolbarActionsSubpart_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a parent or controller supply the template name
   * CommandsToolbarActionsSubpart themselves; the others take it from the caller.
   */
  public CommandsToolbarActionsSubpart_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "CommandsToolbarActionsSubpart", templateParameters);
  }

  public CommandsToolbarActionsSubpart_HtmlTemplateComponent() {
    super(null, null, "CommandsToolbarActionsSubpart");
  }

  @Override
  protected void initEventHandlers() {
    // The event path is scoped to this component, so the handler fires only for refresh calls
    // aimed at this instance.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshActions")) {
      public void handle() { refreshActions(); }
      });
  }

  @Override
    protected void renderTemplate(Map<String,Object> $$_params, TBuilderContext builderContext) {
      // The refresh element id is set before tryRenderHidden runs, so both hidden rendering and
      // later refreshes target the same commandMenuActions div.
      String refreshElementId = ParameterUtil.getParameterString("commandMenuActions");
      this.setRefreshElementId(refreshElementId);
      // When tryRenderHidden reports that it handled the output, nothing else is written,
      // including the surrounding div.
      if (this.tryRenderHidden($$_params, builderContext, refreshElementId)) return;
      builderContext.appendIndent();
      builderContext.append("<div id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("commandMenuActions"))); builderContext.append("\">");
      builderContext.appendNewLine();
      // This indent increase is matched by the decrease before the closing div whether or not the
      // action list is empty, so the indentation stays balanced.
      builderContext.increaseIndent(); /*content*/
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      // With no actions, the div holds only a blank line; the separator and its localized heading
      // appear only when at least one action exists. The parameter is read again below for
      // iteration rather than kept from this check.
      if (Sequence.fromIterable((Iterable<IssueAction>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("actions")).isNotEmpty()) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"jt-menu-separator\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent(); /*content*/
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent(); /*content*/
        builderContext.appendIndent();
        // Localization Macro
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommandsToolbarPart.Actions", builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent(); /*closing tag*/
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent(); /*closing tag*/
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        // The comparator orders by getName ignoring case, so for example "assign" sorts before
        // "Close". The links are therefore listed by name even though each link displays the
        // action's description.
        for(IssueAction action : Sequence.fromIterable((Iterable<IssueAction>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("actions")).sort(new Comparator<IssueAction>() {
          public int compare(IssueAction left, IssueAction right) {
            return left.getName().compareToIgnoreCase(right.getName());
          }
        }, true)) {
          builderContext.appendIndent();
          builderContext.append("<li>");
          builderContext.appendNewLine();
          builderContext.increaseIndent(); /*content*/
          builderContext.appendIndent();
          builderContext.append("<a");
          // Command Link Macro
          {
            // The cn attribute holds this component's reference path to the commandItemInstant
            // command, which the p0 and p1 attributes below parameterize.
            String invokeString = builderContext.getCurrentTemplateComponent().getRefPath("commandItemInstant");
            builderContext.append(" cn=\""); builderContext.append(invokeString); builderContext.append("\"");
          }
          // Params
          builderContext.append(" p0=\""); builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(action.getCommand()))); builderContext.append("\"");
          // p1 is always the constant 3, converted and escaped the same way as p0.
          builderContext.append(" p1=\""); builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(3)))); builderContext.append("\"");
          // Options Macro
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          // The id is checked through checkId using the labeled input name of commandItemInstant
          // together with the same command and 3 that are written as p0 and p1.
          builderContext.append(" id=\""); builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItemInstant"), action.getCommand(), Integer.valueOf(3)))); builderContext.append("\"");
          // The analytics attribute takes its value from StatisticsUtil for an actionClick toolbar
          // action.
          builderContext.append(" yt-analytics=\""); builderContext.append(StatisticsUtil.getToolbarAction("actionClick")); builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent(); /*content*/
          builderContext.appendIndent();
          // The visible link text is the action's description, HTML-escaped.
          builderContext.append(HtmlStringUtil.html(action.getDescription()));
          builderContext.appendNewLine();
          builderContext.decreaseIndent(); /*closing tag*/
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent(); /*closing tag*/
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent(); /*closing tag*/
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

  /**
   * refreshActions is reached through the methodCall_refreshActions handler and sends this
   * template, rendered again through HtmlTemplate.refresh, in the command response.
   */
  public void refreshActions() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
