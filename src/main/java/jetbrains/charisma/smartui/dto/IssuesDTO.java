package jetbrains.charisma.smartui.dto;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * One page of the issue list: the issues found from the page's first one on (at least a page of them), the
 * page size, whether all issues of the query were found, the last issue of the page before, how many of the
 * issues are in a manual order, and the offset of the page.
 */
public class IssuesDTO {
  public final Iterable<Entity> issuesAtLeast;
  public final int pageSize;
  public final boolean allFound;
  public final Entity lastIssueOnPrevPage;
  public final int orderedIssues;
  public final int offset;

  public IssuesDTO(Iterable<Entity> issuesAtLeast, int pageSize, boolean allFound, Entity lastIssueOnPrevPage, int orderedIssues, int offset) {
    this.issuesAtLeast = issuesAtLeast;
    this.pageSize = pageSize;
    this.allFound = allFound;
    this.lastIssueOnPrevPage = lastIssueOnPrevPage;
    this.orderedIssues = orderedIssues;
    this.offset = offset;
  }

  public boolean isNotEmpty() {
    return !(QueryOperations.isEmpty(issuesAtLeast));
  }

  /**
   * The number of issues found (the pages before this one and the issues from this page on).
   */
  public int getSize() {
    return offset + QueryOperations.getSize(issuesAtLeast);
  }
}
