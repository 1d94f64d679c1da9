/*
 * Drives an issue page in a logged-in browser window and checks the vote control against the
 * stored issue. Each test creates its issue inside inTransaction, then reads the issue's "votes"
 * count or "voters" link back through inTransaction after each click. One test votes and takes the
 * vote back as root; the other checks that root cannot vote for an issue that root reported.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.junit.Assert;
import org.junit.Test;

public class VotesTest extends RunningProgram {
  @Test
  public void votesAndTakesTheVoteBack() throws Exception {
    // The reporter is a fresh TestData user rather than root, so root, who logs in below, is
    // allowed to vote.
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Vote for me", TestData.user()));
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      window.open("/issue/" + inTransaction(() -> TestData.id(issue)));
      Assert.assertEquals("Vote for the issue", window.find("a.poller").getAttribute("title"));

      window.click("a.poller");
      // One click adds one vote: the count goes from 0 to 1 and root joins the issue's voters.
      Assert.assertEquals(1, (int) inTransaction(() -> PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null)));
      Assert.assertTrue(inTransaction(() -> QueryOperations.contains(AssociationSemantics.getToMany(issue, "voters"), UserImpl.findRoot())));
      Assert.assertEquals("Take your vote back", window.find("a.poller").getAttribute("title"));
      Assert.assertEquals("1", window.find("a.poller .votes").asNormalizedText());

      window.click("a.poller");
      // A second click on the same control takes the vote back, so the count returns to 0.
      Assert.assertEquals(0, (int) inTransaction(() -> PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null)));
      Assert.assertEquals("Vote for the issue", window.find("a.poller").getAttribute("title"));
    }
  }

  @Test
  public void reporterCantVote() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "My own", UserImpl.findRoot()));
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      window.open("/issue/" + inTransaction(() -> TestData.id(issue)));
      // For the issue's own reporter no clickable a.poller is in the page, only a disabled element
      // whose title explains why, and clicking it leaves the count at 0.
      Assert.assertNull(window.page.querySelector("a.poller"));
      Assert.assertEquals("You can t vote for an issue that you reported", window.find(".poller.poll_disabled").getAttribute("title"));

      window.click(".poller.poll_disabled");
      Assert.assertEquals(0, (int) inTransaction(() -> PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null)));
    }
  }
}
