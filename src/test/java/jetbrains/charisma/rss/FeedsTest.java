/*
 * Builds shared data once for the class, then reads the RSS feeds anonymously over HTTP. Project
 * FDA gets a public issue with a comment and an edited summary, plus a second issue restricted to
 * the reporter with its own comment. The tests expect these to be FDA-1 and FDA-2 in creation
 * order. One test checks the issue, comment and per-issue feeds and the redirect from the old
 * dispatch address; the other checks that a guest gets 403 or no trace of the restricted issue.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class FeedsTest extends RunningProgram {
  private static Entity reporter;

  @BeforeClass
  public static void makeIssues() {
    reporter = inTransaction(() -> TestData.user("fda.reporter", "fda.reporter@127.0.0.1"));
    final Entity project = inTransaction(() -> TestData.project("FDA"));
    final Entity open = TestData.asUser(reporter, () -> TestData.issue(project, "Feeds are empty", reporter));
    TestData.asUser(reporter, () -> TestData.comment(open, reporter, "Even after a restart"));
    TestData.asUser(reporter, () -> {
      // The summary is changed after creation and update is called, so the issues feed must show
      // the new summary.
      PrimitiveAssociationSemantics.set(open, "summary", "Feeds are always empty", String.class);
      ((IssueImpl) DnqUtils.getPersistentClassInstance(open, "Issue")).update(open);
      return null;
    });
    // the second issue and its comment only the reporter may read
    final Entity secret = TestData.asUser(reporter, () -> TestData.issue(project, "Password in the log", reporter));
    TestData.asUser(reporter, () -> {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(secret, "Issue")).setPermitted(Collections.<Entity>emptyList(), Collections.singletonList(reporter), secret);
      return TestData.comment(secret, reporter, "The root password is printed");
    });
  }

  @Test
  public void feedsListTheIssuesAndCommentsOfAProject() throws Exception {
    Browser reader = new Browser();
    Answer issues = reader.get("/_rss/Issues?p=FDA");
    Assert.assertEquals(200, issues.status);
    Assert.assertTrue(issues.header("Content-Type"), issues.header("Content-Type").startsWith("application/rss+xml"));
    Assert.assertTrue(issues.body, issues.body.contains("Feeds are always empty"));
    // The item link is built from the running program's port.
    Assert.assertTrue(issues.body, issues.body.contains("<link>http://127.0.0.1:" + program.getPort() + "/issue/FDA-1</link>"));

    Answer comments = reader.get("/_rss/Comments?p=FDA");
    Assert.assertEquals(200, comments.status);
    Assert.assertTrue(comments.body, comments.body.contains("Even after a restart"));

    Answer issueComments = reader.get("/_rss/IssueComments?issueId=FDA-1");
    Assert.assertEquals(200, issueComments.status);
    Assert.assertTrue(issueComments.body, issueComments.body.contains("Even after a restart"));

    // the old addresses of the feeds lead to them
    Answer legacy = reader.get("/_dispatch/CharismaRss?action=listComments&issueId=FDA-1");
    // The old dispatch address answers 302 with a Location ending at the new per-issue feed.
    Assert.assertEquals(302, legacy.status);
    Assert.assertTrue(legacy.header("Location"), legacy.header("Location").endsWith("/_rss/IssueComments?issueId=FDA-1"));
  }

  @Test
  public void aReaderWithoutAccessGetsNothingOfTheIssue() throws Exception {
    Browser guest = new Browser();
    // The restricted issue's own feed is 403, and the project feeds answer but leave out its
    // summary and comment.
    Assert.assertEquals(403, guest.get("/_rss/IssueComments?issueId=FDA-2").status);
    Assert.assertFalse(guest.get("/_rss/Issues?p=FDA").body.contains("Password in the log"));
    Assert.assertFalse(guest.get("/_rss/Comments?p=FDA").body.contains("The root password is printed"));
    // An issue id in a project that does not exist also gives 403 rather than 404.
    Assert.assertEquals(403, guest.get("/_rss/IssueComments?issueId=NOPE-1").status);
  }
}
