package jetbrains.charisma.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.junit.Assert;
import org.junit.Test;

/**
 * The store: issues made through the product's classes are read back after their transaction by queries
 * and sorted by the tree's own helper; a session's new issues count in its own queries before they are saved.
 */
public class IssueServiceTest extends RunningProgram {
  /**
   * Ids are kept in the order the iterable gives them, so the assertions test the sort.
   */
  private static List<String> ids(Iterable<Entity> issues) {
    List<String> result = new ArrayList<String>();
    for (Entity issue : issues) {
      result.add(TestData.id(issue));
    }
    return result;
  }

  @Test
  public void issuesAreReadBackAndSortedByTheirIds() {
    String first = TestData.unique("SA");
    String second = TestData.unique("SB");
    final Entity[] projects = inTransaction(() -> {
      // The projects are made b first and the issues interleaved, so creation order differs from
      // key order.
      Entity b = TestData.project(second);
      Entity a = TestData.project(first);
      for (Entity project : new Entity[]{b, a, b, a}) {
        TestData.issue(project, "Sorted", UserImpl.findRoot());
      }
      // the session's own queries see what it made before the flush
      Assert.assertEquals(2, QueryOperations.getSize(QueryOperations.query(null, "Issue", new LinkEqual("project", a))));
      return new Entity[]{a, b};
    });
    List<String> ascending = inTransaction(() -> ids(IssueService.getIssuesSortedByKey(QueryOperations.query(null, "Issue", new Or(new LinkEqual("project", projects[0]), new LinkEqual("project", projects[1]))), true)));
    // The expected order assumes the first key sorts before the second.
    Assert.assertEquals(Arrays.asList(first + "-1", first + "-2", second + "-1", second + "-2"), ascending);
    // The sort is reversed and then the first 3 are taken, which drops first-1.
    List<String> descending = inTransaction(() -> ids(QueryOperations.take(IssueService.getIssuesSortedByKey(QueryOperations.query(null, "Issue", new Or(new LinkEqual("project", projects[0]), new LinkEqual("project", projects[1]))), false), 3)));
    Assert.assertEquals(Arrays.asList(second + "-2", second + "-1", first + "-2"), descending);
  }
}
