/*
 * Renders one issue as a single HTML link of class issue-summary. The title attribute holds the
 * issue's "summary" property, the href holds the issue's URL, and the link text is the summary
 * from IssueFieldsDecorator, which is also given the "filterData" parameter. Both values come from
 * the template parameters "issue" (an Entity) and "filterData". renderTemplate reads them through
 * the builder context's current template component, so it must run while that component is an
 * instance of this class.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueSummary_HtmlTemplateComponent extends TemplateComponent {

  public IssueSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name the component is named "IssueSummary", and a missing controller or
   * parent is passed on to TemplateComponent as null.
   */
  public IssueSummary_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueSummary", templateParameters);
  }

  public IssueSummary_HtmlTemplateComponent() {
    super(null, null, "IssueSummary");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<a class=\"issue-summary\" tcd=\"false\" title=\"");
    // The current component is cast to this class and its "issue" parameter to Entity, so a
    // component of another type, or a non-Entity value, fails here. The summary is HTML-escaped
    // because it sits inside a quoted attribute.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity)((IssueSummary_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "summary", String.class, null)));
    builderContext.append("\" href=\"");
    // The issue entity is resolved to its IssueImpl persistent class, which builds the URL with
    // the flag set to true, and the result is escaped for the href attribute.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getUrl(true, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\">");
    // The leading space that getIssueSummary prepends becomes the first character of the link
    // text.
    builderContext.append(((IssueSummary_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssueSummary());
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  public String getIssueSummary() {
    // A missing "filterData" entry reaches getSummary as null. For example, when getSummary
    // returns "Crash on save", this method returns " Crash on save".
    return " " + IssueFieldsDecorator.getSummary((Entity)this.getTemplateParameters().get("issue"), (FilterData)this.getTemplateParameters().get("filterData"));
  }

}
