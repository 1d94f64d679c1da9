/*
 * Renders an issue's tags for print. When the issue in the "issue" parameter has at least one
 * explicit tag, it emits a wrapper div with a tag icon and embeds a TagsPanel child in plain mode;
 * otherwise it emits nothing. doBuildComponentTree repeats the same tag check, so the component
 * tree contains the TagsPanel child exactly when the rendered output does. The "fsi" flag only
 * changes the wrapper's CSS classes.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class PrintTags_HtmlTemplateComponent extends TemplateComponent {

  public PrintTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintTags_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintTags_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintTags_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintTags", templateParameters);
  }

  public PrintTags_HtmlTemplateComponent() {
    super(null, null, "PrintTags");
  }

  protected void onEnter() {
    // fsi is unboxed under ! when rendering, so a missing value would throw NullPointerException;
    // defaulting it to false avoids that and selects the list layout.
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The issue entity is resolved to its IssueImpl persistent class to query explicit tags; the
    // "issue" parameter must be present, since it is read here and again for the child.
    if (!(QueryOperations.isEmpty((((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).getExplicitTags(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))) {
      builderContext.appendIndent();
      // The class attribute is built in pieces: with fsi false it becomes "print__tags
      // print__tags_list", and with fsi true just "print__tags " with a trailing space.
      builderContext.append("<div class=\"print__tags ");
      if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")))) {
        builderContext.append("print__tags_list");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      // Indent is raised for the div's contents and lowered again before the closing tag, keeping
      // the output nesting balanced.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-toolbar-ico sb-tag-ico font-icon icon-tag\"></span>");
      builderContext.appendNewLine();
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // plain is always true here, so the tags panel is asked for its plain rendering.
      childTemplateParameters.put("plain", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The fixed name tp allows at most one tags panel per PrintTags component, reused across
        // builds via getOldChildTemplateComponent.
        String childTemplateName = "tp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        else {
          // A reused panel gets the new parameters so it reflects the current issue.
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      else {
        childTemplateComponent = new TagsPanel_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("tp");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Mirrors renderTemplate's tag check without producing markup, so the child is registered under
   * the same name only when tags exist.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty((((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).getExplicitTags(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))))) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("plain", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "tp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        // With no current component the panel is built detached, with only parameters and no name
        // or parent.
        childTemplateComponent = new TagsPanel_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
