/*
 * Renders one span for the "issue" parameter with up to three counts. Attachments are counted
 * after attachment permissions are applied, comments through the accessible-comments list, and
 * votes from the "votes" property. Each count goes through renderCount, which writes nothing for
 * zero. The constructors only pass their arguments to TemplateComponent.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The counts of a printed issue: the attachments and the comments the reader may see, and the votes; each only when
 * there are some. Parameter: issue.
 */
public class PrintAttachVoteCommentInfo_HtmlTemplateComponent extends TemplateComponent {
  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors without a template name use "PrintAttachVoteCommentInfo"; a controller or
   * parent that is not passed is given as null.
   */
  public PrintAttachVoteCommentInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintAttachVoteCommentInfo", templateParameters);
  }

  public PrintAttachVoteCommentInfo_HtmlTemplateComponent() {
    super(null, null, "PrintAttachVoteCommentInfo");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The issue is read from the current component's parameters, not from rootMap, and must be an
    // Entity.
    Entity issue = (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue");
    IssueImpl issueImpl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    // Only attachments left after applyPermissions are counted, so ones the reader may not see do
    // not raise the number.
    int attachments = QueryOperations.getSize(((IssueAttachmentSecurityService) ServiceLocator.getBean("issueAttachmentSecurityService")).applyPermissions(issueImpl.getAttachments(issue)));
    // Votes may be unset; a null is rendered as 0 and therefore skipped.
    Integer votes = (Integer) PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null);
    int comments = QueryOperations.getSize(issueImpl.getAccessibleCommentsSorted(true, issue));
    builderContext.appendIndent();
    // The outer span is written even when all three counts are zero, which leaves it empty.
    builderContext.append("<span class=\"print-details__info\">");
    renderCount(builderContext, attachments, "PrintAttachVoteCommentInfo.{0}_attachments", "icon-paperclip");
    renderCount(builderContext, votes == null ? 0 : votes, "PrintAttachVoteCommentInfo.{0}_votes", "icon-like-2");
    renderCount(builderContext, comments, "PrintAttachVoteCommentInfo.{0}_comments", "icon-comment");
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  private void renderCount(TBuilderContext builderContext, int count, String key, String icon) {
    // A zero or negative count writes nothing, not even its icon.
    if (count > 0) {
      builderContext.append("<span class=\"print-details__count\" title=\"");
      // The message of the key is formatted with the count and HTML-escaped for the title
      // attribute; for example, count 3 is filled into the key's {0} placeholder.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(key, count)));
      builderContext.append("\"><span class=\"font-icon ");
      builderContext.append(icon);
      builderContext.append("\"></span>");
      // The count text is escaped too, and the trailing space separates one count from the next.
      builderContext.append(HtmlStringUtil.html(count));
      builderContext.append("</span> ");
    }
  }
}
