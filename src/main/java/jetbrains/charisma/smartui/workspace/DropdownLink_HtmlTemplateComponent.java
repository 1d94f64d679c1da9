/*
 * Renders one dropdown item for linking an issue. A div whose onclick calls the client-side
 * linkIssue function with the link prototype's string form and the direction flag wraps the
 * prototype's role name for that direction. The template parameters "linkPrototype" (an Entity)
 * and "inward" (a Boolean) drive all of the output. onEnter stores false for a missing "inward";
 * renderTemplate unboxes that value, so a null there would throw. For the subtask prototype in the
 * outward direction, the item also shows the keyboard shortcut for a new subtask.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DropdownLink_HtmlTemplateComponent extends TemplateComponent {
  public DropdownLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String pInputName, Map<String, Object> pTemplateParameters) {
    super(null, parentTemplateComponent, pInputName, pTemplateParameters);
  }

  public DropdownLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, final String pInputName) {
    super(null, parentTemplateComponent, pInputName);
  }

  public DropdownLink_HtmlTemplateComponent(TemplateActionController pController, final String pInputName, Map<String, Object> pTemplateParameters) {
    super(pController, null, pInputName, pTemplateParameters);
  }

  public DropdownLink_HtmlTemplateComponent(TemplateActionController pController, TemplateComponent parentTemplateComponent, final String pInputName, Map<String, Object> pTemplateParameters) {
    super(pController, parentTemplateComponent, pInputName, pTemplateParameters);
  }

  public DropdownLink_HtmlTemplateComponent(Map<String, Object> pTemplateParameters) {
    super(null, null, "DropdownLink", pTemplateParameters);
  }

  public DropdownLink_HtmlTemplateComponent() {
    super(null, null, "DropdownLink");
  }

  /**
   * Only a null "inward" is replaced; an explicit true or false is left alone. The default is
   * written into the component's own parameter map, where renderTemplate reads it.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("inward") == null) {
      getTemplateParameters().put("inward", false);
    }
  }

  protected void renderTemplate(Map<String, Object> __params__, final TBuilderContext pTBuilderContext) {
    pTBuilderContext.appendIndent();
    pTBuilderContext.append("<div class=\"ring-dropdown__item yt-dropdown__item\" onclick=\"");
    // Example: if the converter gives X for the prototype and inward is false, the text is
    // linkIssue('X', false), escaped before it is placed inside the double-quoted onclick
    // attribute.
    pTBuilderContext.append(HtmlStringUtil.html("ringController.config.methods.linkIssue('" + ( (TypeConvertManager) ServiceLocator.getBean("typeConvertManager") ).toString((Entity) pTBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype")) + "', " + (Boolean) pTBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("inward") + ")")
    );
    pTBuilderContext.append("\">");
    pTBuilderContext.appendNewLine();
    pTBuilderContext.increaseIndent();

    pTBuilderContext.appendIndent();
    // The prototype Entity is wrapped as its "IssueLinkPrototype" persistent class, and
    // getRoleName picks the inward or outward name from the Boolean flag.
    pTBuilderContext.append(HtmlStringUtil.html(( (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) pTBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"), "IssueLinkPrototype") ).getRoleName(((Boolean) pTBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("inward")).booleanValue(), (Entity) pTBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"))));
    pTBuilderContext.appendNewLine();
    // Shortcut hint only when the prototype equals the subtask prototype and the direction is
    // outward; the subtask prototype with inward true shows just the role name.
    if (EntityOperations.equals((Entity) pTBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"), ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()) && !((Boolean) pTBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("inward"))) {
      pTBuilderContext.appendIndent();
      pTBuilderContext.append("&nbsp;");
      pTBuilderContext.appendNewLine();

      pTBuilderContext.appendIndent();
      pTBuilderContext.append("<span class=\"lightText\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssueMenuItem._{shortcut}", pTBuilderContext, new Object[]{HtmlStringUtil.html(( (IKeyContainer) ServiceLocator.getBean("keyContainer") ).getKeyStroke("NewSubtask").getPresentation())});
      pTBuilderContext.append("</span>");
      pTBuilderContext.appendNewLine();

    }

    // Balances the increaseIndent made after the opening div, whether or not the shortcut branch
    // ran.
    pTBuilderContext.decreaseIndent();

    pTBuilderContext.appendIndent();
    pTBuilderContext.append("</div>");
    pTBuilderContext.appendNewLine();
  }
}
