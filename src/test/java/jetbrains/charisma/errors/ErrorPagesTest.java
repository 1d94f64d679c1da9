package jetbrains.charisma.errors;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 19: the error pages, the not-found page and the browser check.
 */
public class ErrorPagesTest extends RestProgram {
  @Test
  public void errorPagesOpenedWithoutAnErrorHaveNothingToReport() throws Exception {
    Browser browser = new Browser();
    Page exception = browser.open("/exception");
    Assert.assertTrue(exception.html.contains("Oops Something went wrong"));
    Answer report = exception.post(":methodCall_report", "__param__details", "Opened it", "__param__sendExtended", "false");
    Assert.assertEquals(200, report.status);
    Assert.assertTrue(report.body, report.body.contains("Nothing to report"));

    Assert.assertTrue(browser.open("/diskSpaceExhausted").html.contains("Just free some disk space and continue your work"));
  }

  @Test
  public void unknownPagesAndIssuesAreNotFound() throws Exception {
    Browser visitor = new Browser();
    Answer unknown = visitor.get("/nosuchpage");
    Assert.assertEquals(404, unknown.status);
    Assert.assertTrue(unknown.body.contains("This page was not found") && unknown.body.contains("You are not logged in"));

    String project = newProject("root");
    String issue = newIssues(project, 1).get(0);
    Browser root = root();
    Assert.assertEquals(200, root.get("/issue/" + issue).status);
    Answer unknownIssue = root.get("/issue/" + project + "-99");
    Assert.assertEquals(404, unknownIssue.status);
    Assert.assertTrue(unknownIssue.body, unknownIssue.body.contains("This page was not found") && unknownIssue.body.contains("You are logged in as"));
  }

  @Test
  public void theBrowserCheckSendsAnOldBrowserToTheUnsupportedBrowserPage() throws Exception {
    Browser root = root();
    String dashboard = root.open("/dashboard").html;
    Assert.assertTrue(dashboard.contains("Webr.util.CheckBrowser.ERROR_URL = \"/unsupportedBrowser\" + \"?returnTo=\" + window.location;") && dashboard.contains("Webr.util.CheckBrowser.check();"));
    Assert.assertTrue(root.open("/unsupportedBrowser?returnTo=/dashboard").html.contains("You have requested this page at /dashboard"));
  }
}
