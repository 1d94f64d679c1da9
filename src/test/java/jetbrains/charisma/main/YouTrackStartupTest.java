/*
 * Checks that the running program answers HTTP with the WADL description of its REST application.
 */
package jetbrains.charisma.main;

import jetbrains.charisma.RunningProgram;

import org.junit.Assert;
import org.junit.Test;

public class YouTrackStartupTest extends RunningProgram {
  @Test
  public void servesHttpOnThePort() throws Exception {
    Answer answer = new Browser().get("/rest/application.wadl");
    Assert.assertEquals(200, answer.status);
    Assert.assertTrue(answer.body.contains("application"));
  }
}
