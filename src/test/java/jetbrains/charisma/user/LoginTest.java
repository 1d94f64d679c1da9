package jetbrains.charisma.user;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 1: signing in on the login page, through its login event as the page's script sends it.
 */
public class LoginTest extends RestProgram {
  // the login event as charisma.js posts it, with the form's inputs
  private static Answer logIn(Page loginPage, String login, String password) throws Exception {
    return loginPage.post(":methodCall_login", "__param__loginOrEmail", login, "__param__password", password, "__param__asGuest", "false", "Error-L-login", login, "Error-L-password", password, "Error-L-rememberMe", "false");
  }

  @Test
  public void theLoginPageSignsInAndGoesOnToThePageAskedFor() throws Exception {
    String login = unique("signer");
    newUser(login);
    Browser browser = new Browser();
    Answer asked = browser.get("/dashboard");
    Assert.assertEquals(302, asked.status);
    Assert.assertTrue(asked.header("Location").endsWith("/login"));

    Answer loggedIn = logIn(browser.open("/login"), login, "pw-" + login);
    Assert.assertEquals(200, loggedIn.status);
    // the page's script then submits the login form natively to AfterLogin
    Assert.assertTrue(loggedIn.body, loggedIn.body.contains("loginForm.loginComplete = true;") && loggedIn.body.contains("loginForm.submit();"));
    Answer afterLogin = browser.post("/_dispatch/AfterLogin");
    Assert.assertEquals(302, afterLogin.status);
    Assert.assertTrue(afterLogin.header("Location"), afterLogin.header("Location").endsWith("/dashboard"));
    Answer dashboard = browser.get("/dashboard");
    Assert.assertEquals(200, dashboard.status);
    Assert.assertTrue(dashboard.body.contains("user['label'] = \"" + login + "\""));
  }

  @Test
  public void aWrongPasswordIsSaidOnThePageAndSignsNobodyIn() throws Exception {
    String login = unique("wrong");
    newUser(login);
    Browser browser = new Browser();
    Answer answer = logIn(browser.open("/login"), login, "not-" + login);
    Assert.assertEquals(200, answer.status);
    Assert.assertTrue(answer.body, answer.body.contains("The username email or password you entered is incorrect") && !(answer.body.contains("loginComplete")));
    Assert.assertEquals(302, browser.get("/dashboard").status);
  }
}
