/*
 * Checks that a crash is reported to the issue tracker whose address is held in a system property.
 * Before each test a fresh vendor tracker is started. After each test it is stopped and the
 * property is cleared. The first test drives a logged-in browser window through a failing page and
 * the report form, then reads the issue the tracker stored. The second calls postException
 * directly against an address with no REST service behind it and checks that the refusal comes
 * back as a status.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.charisma.RunningProgram;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.tracker.VendorTracker;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TrackerBugReporterTest extends RunningProgram {
  private VendorTracker tracker;

  @Before
  public void startTracker() throws Exception {
    tracker = VendorTracker.start(0);
  }

  @After
  public void stopTracker() {
    tracker.stop();
    // Clearing the property keeps one test's tracker address from reaching the next test, whose
    // tracker is a new one.
    System.clearProperty(TrackerBugReporter.TRACKER_URL);
  }

  @Test
  public void theErrorPageReportsTheCrashToTheTrackerOfTheSetting() throws Exception {
    System.setProperty(TrackerBugReporter.TRACKER_URL, tracker.getUrl());
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      // a page number that is no number fails the page: the error page shows the crash to report
      window.open("/light?p=abc");
      Assert.assertEquals(500, window.page.getWebResponse().getStatusCode());
      window.type("#id_Error-Exception-details", "Paged the light list");
      // no sensitive details
      window.click("#id_Error-Exception-sendDetails");
      window.click("#id_Error-Exception-reportButton");
      // The page links to issue JT-1 at the tracker's URL, so the tracker's answer reached the
      // page.
      Assert.assertTrue(window.text(), window.text().contains(tracker.getUrl() + "issue/JT-1"));
    }
    Assert.assertEquals(1, tracker.getIssues().size());
    Map<String, String> issue = tracker.getIssues().get(0);
    Assert.assertEquals("JT", issue.get("project"));
    Assert.assertEquals("Exception", issue.get("type"));
    // The description carries the exception class and the typed text, but no "base url:" line.
    Assert.assertTrue(issue.get("description"), issue.get("description").contains("NumberFormatException") && issue.get("description").contains("Paged the light list") && !issue.get("description").contains("base url:"));
  }

  @Test
  public void aTrackerThatRefusesTheReportGivesAnError() {
    // an address where the tracker serves no REST
    System.setProperty(TrackerBugReporter.TRACKER_URL, tracker.getUrl() + "nowhere/");
    // The description passed is empty.
    TrackerBugReporter.ReportStatus status = TrackerBugReporter.get().postException(new IllegalStateException("Index is broken"), "");

    Assert.assertFalse(status.isSucceed());
    // The refusal is a status holding the localized text of Errors.Can_t_report_an_issue, not an
    // exception.
    Assert.assertEquals(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_report_an_issue"), status.getMessage());
    Assert.assertTrue(tracker.getIssues().isEmpty());
  }
}
