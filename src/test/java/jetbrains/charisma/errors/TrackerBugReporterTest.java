package jetbrains.charisma.errors;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    System.clearProperty(TrackerBugReporter.TRACKER_URL);
  }

  @Test
  public void theErrorPageReportsTheCrashToTheTrackerOfTheSetting() throws Exception {
    System.setProperty(TrackerBugReporter.TRACKER_URL, tracker.getUrl());
    Browser browser = new Browser().login("root", ROOT_PASSWORD);
    // a page number that is no number fails the page: the error page shows the crash to report
    Answer page = browser.get("/light?p=abc");
    Assert.assertEquals(500, page.status);
    Matcher report = Pattern.compile("([\\w-]+):methodCall_report").matcher(page.body);
    Assert.assertTrue(report.find());
    Matcher window = Pattern.compile("Webr.init\\(\"([^\"]+)\"").matcher(page.body);
    Assert.assertTrue(window.find());

    // the click on "Report", as the page's script posts it
    Answer answer = browser.post("/_events", "__window", window.group(1), "__event", report.group(1) + ":methodCall_report", "__param__details", "Paged the light list", "__param__sendExtended", "false");
    Assert.assertEquals(200, answer.status);
    Assert.assertTrue(answer.body, answer.body.contains(tracker.getUrl() + "issue/JT-1"));
    Assert.assertEquals(1, tracker.getIssues().size());
    Map<String, String> issue = tracker.getIssues().get(0);
    Assert.assertEquals("JT", issue.get("project"));
    Assert.assertEquals("Exception", issue.get("type"));
    Assert.assertTrue(issue.get("description"), issue.get("description").contains("NumberFormatException") && issue.get("description").contains("Paged the light list"));
  }

  @Test
  public void aTrackerThatRefusesTheReportGivesAnError() {
    // an address where the tracker serves no REST
    System.setProperty(TrackerBugReporter.TRACKER_URL, tracker.getUrl() + "nowhere/");
    TrackerBugReporter.ReportStatus status = TrackerBugReporter.get().postException(new IllegalStateException("Index is broken"), "");

    Assert.assertFalse(status.isSucceed());
    Assert.assertEquals(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_report_an_issue"), status.getMessage());
    Assert.assertTrue(tracker.getIssues().isEmpty());
  }
}
