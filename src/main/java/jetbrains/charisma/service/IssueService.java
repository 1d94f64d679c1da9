/*
 * Orders issues by their key: the query first sorts by numberInProject, then that result is sorted
 * by the linked project's shortName, so projects group first and numbers order within each; dir
 * applies to both sorts.
 */
package jetbrains.charisma.service;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class IssueService {
    public static Iterable<Entity> getIssuesSortedByKey(Iterable<Entity> issues, boolean dir) {
        return QueryOperations.query(QueryOperations.query(issues, "Issue",
                new SortByProperty(null, "numberInProject", dir)), "Issue",
                new SortByLinkProperty(null, "Project", "shortName", "project", dir));
    }
}
