package jetbrains.charisma.smartui.workspace;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 51: the page header (its links, the exception-expand toggle, logging out) and the page footer.
 */
public class HeaderTest extends RestProgram {
  @Test
  public void theHeaderLinksTogglesAndLogsOut() throws Exception {
    String login = unique("header");
    Browser user = newUser(login);
    Page page = user.open("/dashboard");
    Assert.assertTrue(page.html.contains("menuLeft['logo'] = {\"image\": \"/_classpath/smartui/img/logo.png\", \"url\": \"/dashboard\""));
    Assert.assertTrue(page.html.contains("menuLeft['issues'] = {\"label\": \"Issues\", \"url\": \"/issues\"};"));
    Assert.assertTrue(page.html.contains("user['label'] = \"" + login + "\";") && page.html.contains("{\"label\": \"LogOut\", \"url\": \"#\", \"className\": \"yt-header__login-link\"}"));
    Assert.assertTrue(page.html.contains("charisma.RingCommonController.initFooter(") && page.html.contains("{label: \"Support\", target: \"_blank\", url: \"") && page.html.contains("{label: \"Help\", target: \"_blank\", url: \""));
    // the release date in the user's date format
    Assert.assertTrue(page.html, page.html.matches("(?s).*initFooter\\(.*\\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d.*"));

    Assert.assertTrue(page.post(":methodCall_toggleExceptionExpand").body.startsWith("Webr.event.PopupMessage.SYSTEM.show(\"Exception stack traces are expanded by default\""));
    Assert.assertTrue(page.post(":methodCall_toggleExceptionExpand").body.startsWith("Webr.event.PopupMessage.SYSTEM.show(\"Exception stack traces are collapsed by default\""));

    Answer logOut = page.post(":methodCall_goToLoginScreen", "__param__location", user.uri("/dashboard").toString());
    Assert.assertTrue(logOut.body, logOut.body.startsWith("Webr.Event.redirect(\"/login\");"));
    Assert.assertEquals(302, user.get("/dashboard").status);
  }

  @Test
  public void theProfileLinkOfAPlainUserOpens() throws Exception {
    Browser user = newUser(unique("profile"));
    Matcher profile = Pattern.compile("\\{\"label\": \"Profile\", \"url\": \"(?:http://[^/]+)?([^\"]+)\"\\}").matcher(user.open("/dashboard").html);
    Assert.assertTrue(profile.find());
    Assert.assertEquals(profile.group(1), 200, user.get(profile.group(1)).status);
  }
}
