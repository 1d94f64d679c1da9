/*
 * Posts to /rest/user/login with a Browser and checks both the answer and whether the session is
 * signed in afterwards, by requesting admin resources that answer 401 without one.
 */
package jetbrains.charisma.rest;

import org.junit.Assert;
import org.junit.Test;

public class UserLoginResourceTest extends RestProgram {
  @Test
  public void loginPutsTheUserInTheSession() throws Exception {
    Browser browser = new Browser();
    Assert.assertEquals(401, browser.get("/rest/admin/user").status);
    Answer login = browser.post("/rest/user/login?" + Browser.encode("login", "root", "password", ROOT_PASSWORD));
    Assert.assertEquals(200, login.status);
    Assert.assertEquals("<login>ok</login>", login.body);
    Answer users = browser.get("/rest/admin/user");
    Assert.assertEquals(200, users.status);
    Assert.assertTrue(users.body, users.body.contains("login=\"root\""));
  }

  @Test
  public void wrongPasswordOrUnknownLoginIsForbidden() throws Exception {
    String login = unique("login");
    newUser(login);
    // An existing login with a wrong password and an unknown login get the same 403 and message,
    // so the answer does not tell which of the two was wrong.
    for (String wrong : new String[]{login, unique("nobody")}) {
      Browser browser = new Browser();
      Answer answer = browser.post("/rest/user/login?" + Browser.encode("login", wrong, "password", "not-" + login));
      Assert.assertEquals(403, answer.status);
      Assert.assertEquals("Incorrect login or password.", answer.body);
      // The failed attempt leaves the browser signed out.
      Assert.assertEquals(401, browser.get("/rest/admin/group/visible").status);
    }
  }

  @Test
  public void missingPasswordIsABadRequest() throws Exception {
    Answer answer = new Browser().post("/rest/user/login?login=root");
    Assert.assertEquals(400, answer.status);
    // The reason for the 400 is read from the ETag header, quotes included.
    Assert.assertEquals("\"password is required\"", answer.header("ETag"));
  }
}
