package jetbrains.charisma.persistence.user;

import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class UserPermissionsUtil {

    private UserPermissionsUtil() {
    }

    public static Iterable<Entity> applyVisibleReported(final Entity user, Iterable<Entity> issues, final Iterable<Entity> permittedProjects, final Set<EntityId> positiveProjects) {
        issues = filterByPermittedProjects(issues, permittedProjects, positiveProjects);
        return QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("reporter", user));
    }

    /**
     * Optimized filter of issues by projects - tries to avoid NOT IN filtering if possible,
     * falling back to a union of per-project queries over issues
     *
     * @param issues            - issues to be filtered
     * @param permittedProjects - projects whose issues are allowed
     * @param positiveProjects  - ids of positively filtered projects; if all of them are permitted, no filtering is applied
     * @return filtered issues
     */
    public static Iterable<Entity> filterByPermittedProjects(Iterable<Entity> issues, final Iterable<Entity> permittedProjects, final Set<EntityId> positiveProjects) {
        if (issues == null) {
            // no filtering by projects needed
            return null;
        }

        if (QueryOperations.isEmpty(permittedProjects)) {
            // nothing selected, filter should return nothing
            return QueryOperations.empty("Issue");
        }

        final int totalProjectsCount = QueryOperations.roughSize(QueryOperations.queryGetAll("Project"));
        final int permittedProjectsCount = (int) QueryOperations.getSize(permittedProjects);

        if (totalProjectsCount != permittedProjectsCount) {
            boolean applyPermitted = true;

            if (!positiveProjects.isEmpty()) {
                Set<EntityId> positive = new HashSet<EntityId>(positiveProjects);
                for (Entity project : permittedProjects) {
                    positive.remove(project.getId());
                }
                if (positive.isEmpty()) {
                    applyPermitted = false;
                }
            }

            if (applyPermitted) {
                if (permittedProjectsCount <= totalProjectsCount / 2) {
                    // small set of positive projects, union allowed issues
                    Iterable<Entity> accessibleIssues = null;
                    for (Entity p : Sequence.fromIterable(permittedProjects)) {
                        Iterable<Entity> projectIssues = QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("project", p));
                        accessibleIssues = (accessibleIssues == null ? projectIssues : QueryOperations.union(accessibleIssues, projectIssues));
                    }
                    issues = accessibleIssues;
                } else {
                    // large set of positive projects, filter out non-selected
                    for (Entity p : Sequence.fromIterable(QueryOperations.exclude(QueryOperations.<Entity>queryGetAll("Project"), permittedProjects))) {
                        issues = QueryOperations.<Entity>query(issues, "Issue", new UnaryNot(new LinkEqual("project", p)));
                    }
                }
            }
        }
        return issues;
    }
}
