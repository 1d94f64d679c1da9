/*
 * Builds the violation texts by appending one item per entity after the header. A space goes
 * before the first item and ", " before each later one, and end adds ", ..." when hasMore says the
 * list was cut short. Issue ids come from the Issue persistent class, and a missing issue shows as
 * "?".
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Texts of the violations when a user is deleted that issues, comments or attachments still refer to:
 * "header: JT-1, JT-2, ...".
 */
public class ConstraintsErrorMessageUtil {
  private ConstraintsErrorMessageUtil() {
  }

  /**
   * E.g. header "Issues:" with issues JT-1 and JT-2 and hasMore true gives "Issues: JT-1, JT-2,
   * ..."; no issues with hasMore false give the header alone.
   */
  public static String createReportAboutIssues(String header, Iterable<Entity> issues, boolean hasMore) {
    StringBuilder builder = new StringBuilder(header);
    String separator = " ";
    for (Entity issue : issues) {
      builder.append(separator).append(issueId(issue));
      separator = ", ";
    }
    return end(builder, hasMore);
  }

  public static String createReportAboutComments(String header, Iterable<Entity> comments, boolean hasMore) {
    StringBuilder builder = new StringBuilder(header);
    String separator = " ";
    for (Entity comment : comments) {
      // Each comment shows as the id of its issue, so two comments of one issue list that id
      // twice.
      builder.append(separator).append(issueId(AssociationSemantics.getToOne(comment, "issue")));
      separator = ", ";
    }
    return end(builder, hasMore);
  }

  public static String createReportAboutAttachments(String header, Iterable<Entity> attachments, boolean hasMore) {
    StringBuilder builder = new StringBuilder(header);
    String separator = " ";
    for (Entity attachment : attachments) {
      // An attachment without a name shows as an empty item; one with an issue reads e.g. "log.txt
      // (JT-3)".
      builder.append(separator).append((String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, ""));
      Entity issue = AssociationSemantics.getToOne(attachment, "issue");
      if (issue != null) {
        builder.append(" (").append(issueId(issue)).append(")");
      }
      separator = ", ";
    }
    return end(builder, hasMore);
  }

  private static String issueId(Entity issue) {
    return issue == null ? "?" : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  private static String end(StringBuilder builder, boolean hasMore) {
    if (hasMore) {
      builder.append(", ...");
    }
    return builder.toString();
  }
}
