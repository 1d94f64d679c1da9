/*
 * Renders an HTML fragment describing an issue, read from the "issue" template parameter. It
 * writes a table of reporter, created, updated and, when set, resolved timestamps, plus one row
 * per accessible custom field, followed by the issue description passed through the markup
 * renderer. The before-render handler caches the reporter entity and display name in fields that
 * renderTemplate reads. That handler must therefore run before rendering, or the reporter cell
 * works on nulls. Timestamps are shown in the current user's profile time zone and the localizer's
 * locale.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueRssDescription_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in what they hand to TemplateComponent: a parent component or an
   * action controller, with null for the other, plus a name and optional parameters.
   */
  public IssueRssDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueRssDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueRssDescription_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueRssDescription_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a name use "IssueRssDescription", the same prefix as the localization
   * keys used in renderTemplate.
   */
  public IssueRssDescription_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueRssDescription", templateParameters);
  }

  public IssueRssDescription_HtmlTemplateComponent() {
    super(null, null, "IssueRssDescription");
  }

  /**
   * Both fields are filled by beforeRenderHandler, not by any constructor, and stay null until
   * that handler has run.
   */
  private String reporterName;
  private Entity reporter;

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The reporter is looked up here to compute the visible name with login, then fetched
        // again on the next line and stored for the avatar URL.
        reporterName = ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "reporter"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "reporter"));
        reporter = AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "reporter");
      }
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueRssDescription.Reporter", builderContext, new Object[0]);
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Every attribute value is HTML-escaped separately, including the fixed 56 by 59 size, which
    // keeps quotes in a user name from breaking the tag.
    builderContext.append("<img src=\"");
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(this.reporter, "User")).getAvatarUrl(this.reporter)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(56));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(59));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(this.reporterName));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(this.reporterName));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The reporter name appears a third time as visible text next to the avatar, after its use as
    // alt and title.
    builderContext.append(HtmlStringUtil.html(this.reporterName));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueRssDescription.Created", builderContext, new Object[0]);
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The created value is a Long timestamp. It is converted to the current user's general-profile
    // time zone, printed in medium date-time style for the localizer's locale, then escaped.
    builderContext.append(HtmlStringUtil.html((DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "created", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateTimeFormat.mediumDateTime(), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueRssDescription.Updated", builderContext, new Object[0]);
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The same conversion as the created row, applied to the updated timestamp.
    builderContext.append(HtmlStringUtil.html((DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateTimeFormat.mediumDateTime(), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // The Resolved row is written only when the resolved timestamp compares not-equal to null at
    // millisecond granularity. An issue with no resolved value therefore gets no row, and the
    // table goes straight to custom fields.
    if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "resolved", null), CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueRssDescription.Resolved", builderContext, new Object[0]);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html((DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "resolved", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateTimeFormat.mediumDateTime(), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // One row per custom field that the issue reports as accessible, so fields hidden from the
    // viewer never reach the feed.
    for (Entity fields : ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      // The header text comes from the field's prototype entity, whose name property is shared
      // across projects, not from the per-project field.
      builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(fields, "prototype"), "name", String.class, null))));
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // getFullValuePresentation is given both the issue and the field, so the cell shows this
      // issue's value for that field.
      builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(fields, "ProjectCustomField")).getFullValuePresentation(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), fields)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Undoes the increase made after the table opening; each row's own increase and decrease
    // cancel out.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The description is appended unescaped because the markup renderer produces HTML. Links are
    // made absolute, scripts are stripped, and markdown mode follows the issue's usesMarkdown
    // flag.
    builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().absoluteLinks().noJs().contextIssue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).markdown(((Boolean) PrimitiveAssociationSemantics.<Boolean>get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "usesMarkdown", Boolean.class, null)).booleanValue()).render(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description")));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appends nothing, so this only emits an indented empty line after the description.
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
