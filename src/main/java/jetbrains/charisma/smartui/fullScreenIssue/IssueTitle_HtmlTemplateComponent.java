/*
 * Renders an issue's summary as an HTML-escaped span with class "issue-summary" plus an optional
 * extra class taken from the "css" parameter. An empty indented line follows the span.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueTitle_HtmlTemplateComponent extends TemplateComponent {

  public IssueTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTitle", templateParameters);
  }

  public IssueTitle_HtmlTemplateComponent() {
    super(null, null, "IssueTitle");
  }

  /**
   * Reads the "css" and "issue" template parameters; the span's id is checked from the labeled
   * input name for "issSum".
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issSum"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issSum")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("issue-summary ");
    // A null "css" parameter leaves the class attribute as "issue-summary " with its trailing
    // space; a value such as "big" gives "issue-summary big".
    builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") != null ? ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css")) : "");
    builderContext.append("\"");
    builderContext.append(" tcd=\"false\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The issue's "summary" is read as a String with null as the default, and it is HTML-escaped
    // before being written as the span's content.
    builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string still emits the indent and newline around it, adding one blank
    // line after the span.
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
