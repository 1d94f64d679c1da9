/*
 * Builds the HTML fragment for one issue in the release notes and returns it as a string with no
 * wrapping element. The issue's class instance supplies its URL, id and comment list. The
 * description comes from IssueFieldsDecorator and the comment bodies from the markup renderer,
 * each added only when its flag in data is set.
 */
package jetbrains.charisma.smartui.releaseNotes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;

import webr.framework.function.HtmlStringUtil;

/**
 * An issue in the release notes (bean "customReleaseNotesRenderer"): its id linked to its page and its summary,
 * then its description and its comments when data's showDescription and showComments ask for them.
 */
public class ReleaseNotesIssueRenderer implements CustomReleaseNotesRenderer {
  public String render(Map<String, Object> data, Entity issue) {
    IssueImpl issueImpl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    // The URL is escaped because it is placed in an href attribute.
    StringBuilder html = new StringBuilder("<a class=\"rn-issue-id\" href=\"").append(HtmlStringUtil.html(issueImpl.getUrl(true, issue))).append("\">");
    html.append(HtmlStringUtil.html(issueImpl.getId(issue))).append("</a> ");
    html.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
    // Because of Boolean.TRUE.equals, a missing key, a null, or a non-Boolean value such as the
    // string "true" all count as off.
    if (Boolean.TRUE.equals(data.get("showDescription"))) {
      // The decorated description is appended as is, unlike the summary, which is escaped.
      html.append("<div class=\"description\">").append(IssueFieldsDecorator.getDescription(issue, null)).append("</div>");
    }
    if (Boolean.TRUE.equals(data.get("showComments"))) {
      for (Entity comment : issueImpl.getAccessibleCommentsSorted(true, issue)) {
        Entity author = AssociationSemantics.getToOne(comment, "author");
        html.append("<div class=\"rn-comment\"><strong>").append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(author, "User")).getVisibleName(author))).append("</strong> ");
        // Rendered the same way as the printed comments: no JavaScript, the comment's own Markdown
        // flag, and the issue as context.
        html.append(((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().noJs().markdown((Boolean) PrimitiveAssociationSemantics.get(comment, "usesMarkdown", Boolean.class, null)).contextIssue(issue).render(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getText(comment)));
        html.append("</div>");
      }
    }
    return html.toString();
  }
}
