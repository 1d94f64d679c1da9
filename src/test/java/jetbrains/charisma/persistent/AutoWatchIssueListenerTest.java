/*
 * Checks that a user who votes on, comments on or updates an issue gets that issue added to the
 * issues of his star, and that a profile flag stops this for comments. Each test makes its users,
 * project and issue in separate transactions. It then performs each action under TestData.asUser
 * with the acting user, and reads the star back through watches in a fresh transaction.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.Test;

public class AutoWatchIssueListenerTest extends RunningProgram {

  /**
   * Looks the star up through the starService bean inside its own transaction. A user without a
   * star counts as not watching, and the && short-circuit keeps the containment check on the
   * star's issues link from running on a null star.
   */
  private static boolean watches(final Entity user, final Entity issue) {
    return inTransaction(() -> {
      Entity star = ((StarService) ServiceLocator.getBean("starService")).findStar(user);
      return !(EntityOperations.equals(star, null)) && QueryOperations.contains(AssociationSemantics.getToMany(star, "issues"), issue);
    });
  }

  /**
   * Fetches the persistent-class instance of the Issue entity type so its vote and update methods
   * can be called; the cast expects that instance to be an IssueImpl.
   */
  private static IssueImpl issues() {
    return (IssueImpl) DnqUtils.getPersistentClassInstance(null, "Issue");
  }

  @Test
  public void votersCommentersAndUpdatersWatchTheIssue() {
    // The array order is relied on below: 0 is the reporter, 1 the voter, 2 the commenter and 3
    // the updater.
    final Entity[] users = inTransaction(() -> new Entity[]{TestData.user("awa.reporter", "awa.reporter@127.0.0.1"), TestData.user("awa.voter", "awa.voter@127.0.0.1"), TestData.user("awa.commenter", "awa.commenter@127.0.0.1"), TestData.user("awa.updater", "awa.updater@127.0.0.1")});
    final Entity project = inTransaction(() -> TestData.project("AWA"));
    final Entity issue = TestData.asUser(users[0], () -> TestData.issue(project, "Slow search", users[0]));
    // Each action runs with its own user as the current one; asUser's lambda must return a value,
    // hence the null.
    TestData.asUser(users[1], () -> {
      issues().vote(users[1], issue);
      return null;
    });
    TestData.asUser(users[2], () -> TestData.comment(issue, users[2], "Takes a minute here"));
    TestData.asUser(users[3], () -> {
      // The summary is really changed before update is called, so the updater has made an edit
      // rather than an empty update.
      PrimitiveAssociationSemantics.set(issue, "summary", "Slow search in big projects", String.class);
      issues().update(issue);
      return null;
    });

    Assert.assertTrue(watches(users[1], issue));
    Assert.assertTrue(watches(users[2], issue));
    Assert.assertTrue(watches(users[3], issue));
    // the reporter follows his issue without the star
    Assert.assertFalse(watches(users[0], issue));
  }

  @Test
  public void aUserWhoseProfileSaysNoDoesNotWatch() {
    final Entity[] users = inTransaction(() -> {
      Entity commenter = TestData.user("awb.commenter", "awb.commenter@127.0.0.1");
      // The flag is set on the commenter's profile before any comment exists. The reporter is made
      // after him but put first in the array, so index 0 is the reporter as in the other test.
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(commenter, "profile"), "notAutoWatchOnComment", true, Boolean.class);
      return new Entity[]{TestData.user("awb.reporter", "awb.reporter@127.0.0.1"), commenter};
    });
    final Entity project = inTransaction(() -> TestData.project("AWB"));
    final Entity issue = TestData.asUser(users[0], () -> TestData.issue(project, "Typo in the menu", users[0]));
    TestData.asUser(users[1], () -> TestData.comment(issue, users[1], "In the File menu"));

    // With the flag set, the comment must leave the issue out of the commenter's star; watches
    // also answers false if he has no star at all.
    Assert.assertFalse(watches(users[1], issue));
  }
}
