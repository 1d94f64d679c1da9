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
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Vote for me", TestData.user()));
    Page page = new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issue)));

    String answer = page.post("-Votes-poll:click").body;
    Assert.assertEquals(1, (int) inTransaction(() -> PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null)));
    Assert.assertTrue(inTransaction(() -> QueryOperations.contains(AssociationSemantics.getToMany(issue, "voters"), UserImpl.findRoot())));
    Assert.assertTrue(answer, answer.contains("Webr.cmd.replace(\"vite_") && answer.contains("Take your vote back"));

    answer = page.post("-Votes-poll:click").body;
    Assert.assertEquals(0, (int) inTransaction(() -> PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null)));
    Assert.assertTrue(answer, answer.contains("Vote for the issue"));
  }

  @Test
  public void reporterCantVote() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "My own", UserImpl.findRoot()));
    Page page = new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issue)));
    Assert.assertTrue(page.html.contains("You can t vote for an issue that you reported"));

    String answer = page.post("-Votes-poll:click").body;
    Assert.assertTrue(answer, answer.contains("Webr.cmd.message(\"error\", \"You can t vote for an issue that you reported\""));
    Assert.assertEquals(0, (int) inTransaction(() -> PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null)));
  }
}
