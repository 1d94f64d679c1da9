/*
 * Checks the profile's unseen-features flag over REST: a new user reads true, posting
 * allFeaturesSeen clears it for that user, and a guest reads false and gets 401 on the post.
 */
package jetbrains.charisma.rest;

import org.junit.Assert;
import org.junit.Test;

public class ProfileResourceTest extends RestProgram {
  @Test
  public void featuresAreNewUntilTheUserHasSeenThem() throws Exception {
    Browser user = newUser(unique("reader"));
    Assert.assertEquals("true", user.get("/rest/profile/hasUnseenFeatures").body);
    Answer seen = user.post("/rest/profile/allFeaturesSeen");
    Assert.assertEquals(200, seen.status);
    Assert.assertEquals("OK", seen.body);
    Assert.assertEquals("false", user.get("/rest/profile/hasUnseenFeatures").body);
    // A second new user still reads true, so the flag is kept per user.
    Assert.assertEquals("true", newUser(unique("other")).get("/rest/profile/hasUnseenFeatures").body);
  }

  @Test
  public void aGuestHasNoFeaturesToSee() throws Exception {
    Browser guest = new Browser();
    Assert.assertEquals("false", guest.get("/rest/profile/hasUnseenFeatures").body);
    Assert.assertEquals(401, guest.post("/rest/profile/allFeaturesSeen").status);
  }
}
