/*
 * Supplies a project's issues to OrderedIssuesProvider: every Issue linked to the project, sorted
 * by key when asked, and filtered through the permissions bean for the logged-in user when
 * securityAware.
 */
package jetbrains.charisma.persistent;

import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.smartui.parser.search.QueryBuilderProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.core.security.Permissions;

import org.jetbrains.annotations.NotNull;

/**
 * The issues of a project, by id.
 */
public class ProjectOrderedIssuesProvider extends OrderedIssuesProvider<Entity> {
  public ProjectOrderedIssuesProvider(Entity project) {
    super(project);
  }

  @Override
  public Iterable<Entity> getIssues(@NotNull Entity loggedInUser, @NotNull IContext ctx, boolean securityAware, boolean sort) {
    // A null source queries all Issue entities, narrowed to those whose project link is this
    // folder; ctx plays no part here.
    Iterable<Entity> issues = QueryOperations.query(null, "Issue", new LinkEqual("project", issueFolder));
    if (sort) {
      issues = IssueService.getIssuesSortedByKey(issues, true);
    }
    return securityAware ? ((Permissions) ServiceLocator.getBean("permissions")).apply(loggedInUser, issues) : issues;
  }

  @Override
  public String getQuery() {
    // The query text names only the project and comes from the query builder bean.
    return ((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder().appendProject(issueFolder).toQuery();
  }
}
