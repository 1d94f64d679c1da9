package jetbrains.charisma.smartui.workspace;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

/**
 * The page header (its links, What's New, the exception-expand toggle, logging out) and the page footer.
 */
public class HeaderTest extends RestProgram {
  @Test
  public void theHeaderLinksTogglesAndLogsOut() throws Exception {
    String login = unique("header");
    Browser user = newUser(login);
    // The login relies on newUser giving the password "pw-" plus the login.
    try (Window window = new Window().login(login, "pw-" + login)) {
      window.open("/dashboard");
      Assert.assertEquals("/_classpath/smartui/img/logo.png", window.find(".yt-header a[href='/dashboard'] img").getAttribute("src"));
      Assert.assertEquals("Issues", window.find(".yt-header a[href='/issues']").asNormalizedText());
      Assert.assertTrue(window.find(".yt-header__right").asNormalizedText().contains(login));
      // the footer: the support links and the release date in the user's date format
      String footer = window.find(".yt-mps-footer").asNormalizedText();
      // The pattern wants two digits, a three-letter month, a four-digit year and hh:mm. (?s) lets
      // .* cross line breaks in the footer's text.
      Assert.assertTrue(footer, footer.contains("Support") && footer.contains("Help") && footer.matches("(?s).*\\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d.*"));

      // What's New shows the features the user has not seen, and they are seen from then on
      window.click(".yt-header__whats-new");
      Assert.assertTrue(window.find(".yt-header__features").asNormalizedText().contains("Markdown in issue descriptions and comments"));
      Assert.assertNull(window.page.querySelector(".yt-header__whats-new"));
      // Seen features are stored for the user. The same user's REST profile then reports none
      // unseen, and the link stays gone after a reload.
      Assert.assertEquals("false", user.get("/rest/profile/hasUnseenFeatures").body);
      window.open("/dashboard");
      Assert.assertNull(window.page.querySelector(".yt-header__whats-new"));

      // no control of any page here calls the exception toggle that the header stores (commonController.
      // setExceptionStateToggler): its event as that toggle posts it
      Page page = user.open("/dashboard");
      // The two posts flip the toggle in turn. Their order assumes it starts collapsed, so the
      // first post expands.
      Assert.assertTrue(page.post(":methodCall_toggleExceptionExpand").body.contains("Webr.event.PopupMessage.SYSTEM.show(\"Exception stack traces are expanded by default\""));
      Assert.assertTrue(page.post(":methodCall_toggleExceptionExpand").body.contains("Webr.event.PopupMessage.SYSTEM.show(\"Exception stack traces are collapsed by default\""));

      // After logging out, the dashboard sends to the login page again.
      window.click(".yt-header__login-link");
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/login"));
      window.open("/dashboard");
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/login"));
    }
  }

  @Test
  public void theProfileLinkOfAPlainUserOpens() throws Exception {
    Browser user = newUser(unique("profile"));
    // The profile url may be absolute or a bare path. Group 1 keeps the path only, so this browser
    // can fetch it.
    Matcher profile = Pattern.compile("\\{\"label\": \"Profile\", \"url\": \"(?:http://[^/]+)?([^\"]+)\"\\}").matcher(user.open("/dashboard").html);
    Assert.assertTrue(profile.find());
    Assert.assertEquals(profile.group(1), 200, user.get(profile.group(1)).status);
  }
}
