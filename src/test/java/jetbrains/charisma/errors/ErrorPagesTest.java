/*
 * Checks the error pages, the not-found answers and the browser check of the running program. It
 * drives them with the scripted Window, which clicks and types, and the plain HTTP Browser, which
 * only reads status and body.
 */
package jetbrains.charisma.errors;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

/**
 * The error pages, the not-found page and the browser check.
 */
public class ErrorPagesTest extends RestProgram {
  @Test
  public void theErrorPagesGoBackAndHaveNothingToReportWithoutAnError() throws Exception {
    // Closing the window asserts that no script errors were kept, so any script failure on these
    // pages fails the test.
    try (Window window = new Window()) {
      // Opening /login first gives the back buttons a page to return to, which the URL checks
      // below expect.
      window.open("/login");
      window.open("/exception");
      Assert.assertTrue(window.text().contains("Oops Something went wrong"));
      window.click("#id_Error-Exception-showExceptionButton");
      Assert.assertEquals("", window.find("#id_Error-Exception-exception").getAttribute("class"));
      window.type("#id_Error-Exception-details", "Opened it");
      window.click("#id_Error-Exception-reportButton");
      Assert.assertTrue(window.text(), window.text().contains("Nothing to report"));
      window.click("#id_Error-Exception-backButton");
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/login"));

      window.open("/diskSpaceExhausted");
      Assert.assertTrue(window.text().contains("Just free some disk space and continue your work"));
      window.click(".errorPage__back");
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/login"));

      // the issue list asks a visitor to sign in
      window.open("/exception");
      // The visitor never signed in, so going back to the issue list lands on /login as well.
      window.click("#id_Error-Exception-backToListButton");
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/login"));
    }
  }

  @Test
  public void unknownPagesAndIssuesAreNotFound() throws Exception {
    Browser visitor = new Browser();
    // A new Browser has no session cookie, so the not-found page treats it as not logged in.
    Answer unknown = visitor.get("/nosuchpage");
    Assert.assertEquals(404, unknown.status);
    Assert.assertTrue(unknown.body.contains("This page was not found") && unknown.body.contains("You are not logged in"));

    String project = newProject("root");
    String issue = newIssues(project, 1).get(0);
    Browser root = root();
    Assert.assertEquals(200, root.get("/issue/" + issue).status);
    // The project got a single issue, so number 99 does not exist and even root gets 404.
    Answer unknownIssue = root.get("/issue/" + project + "-99");
    Assert.assertEquals(404, unknownIssue.status);
    Assert.assertTrue(unknownIssue.body, unknownIssue.body.contains("This page was not found") && unknownIssue.body.contains("You are logged in as"));
  }

  @Test
  public void theBrowserCheckSendsAnOldBrowserToTheUnsupportedBrowserPage() throws Exception {
    Browser root = root();
    String dashboard = root.open("/dashboard").html;
    // The dashboard HTML is only searched as text, because Browser runs no scripts.
    Assert.assertTrue(dashboard.contains("Webr.util.CheckBrowser.ERROR_URL = \"/unsupportedBrowser\" + \"?returnTo=\" + window.location;") && dashboard.contains("Webr.util.CheckBrowser.check();"));
    Assert.assertTrue(root.open("/unsupportedBrowser?returnTo=/dashboard").html.contains("You have requested this page at /dashboard"));
  }
}
