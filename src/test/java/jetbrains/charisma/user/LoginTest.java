/*
 * Tests signing in through the login page in a browser window, each test on a fresh user from
 * unique and newUser, plus a check on how passwords are stored. The browser tests fill the form
 * through logIn and judge the outcome by the URL's ending and the page text. The hash test
 * compares root's stored password with that of a user given the same one.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

/**
 * Signing in on the login page, typing the login and the password and submitting the form.
 */
public class LoginTest extends RestProgram {
  /**
   * Expects the login page to be open already, either by redirect or by opening it; fills both
   * fields by their ids and submits.
   */
  private static void logIn(Window window, String login, String password) throws Exception {
    window.type("#id_Error-Login-login", login);
    window.type("#id_Error-Login-password", password);
    window.click("#id_Error-Login-loginButton");
  }

  @Test
  public void theLoginPageSignsInAndGoesOnToThePageAskedFor() throws Exception {
    String login = unique("signer");
    newUser(login);
    try (Window window = new Window()) {
      // the page asked for sends to the login page, which goes on to it
      window.open("/dashboard");
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/login"));
      // The test relies on newUser giving the user the password "pw-" followed by the login.
      logIn(window, login, "pw-" + login);
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/dashboard"));
      Assert.assertTrue(window.find(".yt-header__right").asNormalizedText().contains(login));
    }
  }

  @Test
  public void aWrongPasswordIsSaidOnThePageAndSignsNobodyIn() throws Exception {
    String login = unique("wrong");
    newUser(login);
    try (Window window = new Window()) {
      window.open("/login");
      logIn(window, login, "not-" + login);
      Assert.assertTrue(window.text(), window.text().contains("The username email or password you entered is incorrect"));
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/login"));
      // A protected page still redirects to /login, which shows that the failed attempt left no
      // session.
      window.open("/dashboard");
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/login"));
    }
  }

  @Test
  public void twoUsersWithOnePasswordKeepDifferentHashesOfIt() throws Exception {
    String login = unique("same");
    // Giving the new user ROOT_PASSWORD makes both users share one plain password; 201 means the
    // user was created.
    Assert.assertEquals(201, put(root(), "/rest/admin/user/" + login + "?" + Browser.encode("email", login + "@example.com", "password", ROOT_PASSWORD)).status);
    // a salted hash: the same password is not kept as the same value
    Assert.assertNotEquals(storedPassword("root"), storedPassword(login));
  }

  private static String storedPassword(final String login) {
    // Reads the raw stored property inside a transaction, with null if it is unset.
    return inTransaction(() -> PrimitiveAssociationSemantics.get(UserImpl.findUser(login), "password", String.class, null));
  }
}
