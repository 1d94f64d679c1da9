/*
 * Lists the issues carrying a given tag and builds the search query text for that tag. getIssues
 * queries every issue linked to the tag through "tags", sorts them by the predefined updated field
 * when asked, and, when security-aware, filters them to those the user may see.
 */
package jetbrains.charisma.persistent;

import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.QueryBuilderProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.security.Permissions;

import org.jetbrains.annotations.NotNull;

public class IssueTagOrderedIssuesProvider extends OrderedIssuesProvider<Entity> {
  public IssueTagOrderedIssuesProvider(Entity issueTag) {
    super(issueTag);
  }

  @Override
  public Iterable<Entity> getIssues(@NotNull final Entity loggedInUser, @NotNull final IContext ctx, boolean securityAware, boolean sort) {
    Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual("tags", issueFolder));
    if (sort) {
      // Sorts by a single key, the updated field, within the caller's parse context.
      issues = ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).sort(issues, Sequence.<FieldSort>singleton(new FieldSort(((IField) ServiceLocator.getBean("predefinedFieldUpdated")), null)), ctx);
    }
    // Filtering happens after sorting, so the permissions layer receives the sequence already in
    // order.
    return securityAware ? ((Permissions) ServiceLocator.getBean("permissions")).apply(loggedInUser, issues) : issues;
  }

  @Override
  public String getQuery() {
    return ((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider"))
      .createBuilder().appendTag(issueFolder).toQuery();
  }
}
