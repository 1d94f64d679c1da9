/*
 * Renders a span that lists the given projects separated by commas. Each project is a link to its
 * issues, with its full name as the title and its short name as the text. Every value written into
 * the markup passes through HtmlStringUtil.html. The constructors only forward the controller,
 * parent, name and parameters to TemplateComponent; those that take no name use "ProjectUsages".
 */
package jetbrains.charisma.smartadmin.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The projects something is used in, each a link to the project's issues, separated by commas.
 * Parameters: projects, defaultTab (the tab of a project's settings to open; there are no settings pages here).
 */
public class ProjectUsages_HtmlTemplateComponent extends TemplateComponent {
  public ProjectUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Constructors without an action controller pass null for it, and those without a parent pass
    // null as the parent.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectUsages", templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent() {
    super(null, null, "ProjectUsages");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The projects parameter is cast unchecked and must hold an Iterable of project entities.
    Iterable<Entity> projects = (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects");
    builderContext.append("<span class=\"project-usages\">");
    // A comma is written before every project except the first, so there is no trailing separator;
    // an empty iterable gives an empty span.
    boolean first = true;
    for (Entity project : projects) {
      if (!(first)) {
        builderContext.append(", ");
      }
      first = false;
      builderContext.append("<a href=\"");
      builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(project, "")));
      builderContext.append("\" title=\"");
      // The full name goes into the title attribute, which browsers show on hover, while the short
      // name is the visible link text.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, null)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)));
      builderContext.append("</a>");
    }
    builderContext.append("</span>");
  }
}
