/*
 * Creates two issues a few milliseconds apart and checks that the /light page lists the later one
 * above the earlier one. It also checks that offset p=1 skips the newest issue and offers
 * "Previous 50 issues".
 */
package jetbrains.charisma.smartui.light;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

/**
 * The lightweight list shows the issues last updated first, 50 from the offset p.
 */
public class LightTest extends RestProgram {
  @Test
  public void theLightListShowsTheLastUpdatedIssuesFromTheOffset() throws Exception {
    String project = newProject("root");
    String first = newIssues(project, 1).get(0);
    // The pause makes the second issue's update time strictly later than the first one's.
    Thread.sleep(5);
    String last = newIssues(project, 1).get(0);
    Browser root = root();
    String page = root.open("/light").html;
    int lastAt = page.indexOf("<a href=\"/issue/" + last + "\">" + last + "</a>");
    // 0 < lastAt also proves that the newer issue's link is on the page at all.
    Assert.assertTrue(page, 0 < lastAt && lastAt < page.indexOf("<a href=\"/issue/" + first + "\">" + first + "</a>"));
    Assert.assertFalse(page.contains("Previous 50 issues"));

    String next = root.open("/light?p=1").html;
    Assert.assertFalse(next.contains(">" + last + "<"));
    Assert.assertTrue(next.contains("<a href=\"/issue/" + first + "\">" + first + "</a>") && next.contains("Previous 50 issues"));
  }
}
