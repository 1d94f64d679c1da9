/*
 * Prints the comments of an issue as a print-comments div holding one print-comment block per
 * comment. Each block has a head with the author's visible name and creation time, followed by the
 * comment text rendered from its markup. The issue is read from the component's parameters. The
 * comment list, the reader's time zone, the date formatter, the locale and the markup renderer all
 * come from the issue class and ServiceLocator beans at render time. The outer div is written even
 * when there are no comments, and the constructors only forward to TemplateComponent.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.dates.DateFormats;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The comments of a printed issue the reader may see, oldest first: author, time and the rendered text.
 * Parameter: issue.
 */
public class PrintIssueComments_HtmlTemplateComponent extends TemplateComponent {
  public PrintIssueComments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueComments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssueComments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssueComments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueComments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssueComments", templateParameters);
  }

  public PrintIssueComments_HtmlTemplateComponent() {
    super(null, null, "PrintIssueComments");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity issue = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue");
    builderContext.appendIndent();
    builderContext.append("<div class=\"print-comments\">");
    builderContext.appendNewLine();
    // The indent is raised here and lowered after the loop, so each comment line sits one level
    // inside the outer div and the closing tag lines up with the opening one.
    builderContext.increaseIndent();
    // The comments come from getAccessibleCommentsSorted with true and the issue; this loop adds
    // no filtering or ordering of its own.
    for (Entity comment : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCommentsSorted(true, issue)) {
      Entity author = AssociationSemantics.getToOne(comment, "author");
      builderContext.appendIndent();
      builderContext.append("<div class=\"print-comment\">");
      builderContext.append("<div class=\"print-comment__head\"><strong>");
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(author, "User")).getVisibleName(author)));
      builderContext.append("</strong> ");
      // The created property, a Long, is converted to the current user's time zone, printed with
      // the optimalPrecise formatter in the localizer's locale, then escaped.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(comment, "created", null), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("optimalPrecise"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.append("</div>");
      builderContext.append("<div class=\"print-comment__text\">");
      // Each comment is rendered without JavaScript, as Markdown or not according to its own
      // usesMarkdown flag, with the issue as context. The renderer's output is appended without
      // HtmlStringUtil.
      builderContext.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().noJs().markdown((Boolean) PrimitiveAssociationSemantics.get(comment, "usesMarkdown", Boolean.class, null)).contextIssue(issue).render(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getText(comment)));
      builderContext.append("</div>");
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
