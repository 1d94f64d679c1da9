/*
 * Creates a project with issues through the REST helpers and checks the printable list. Clicking
 * the print control with the query "Issue 2" leads to /print/<project> with the same query, which
 * lists only the matching issue and links back to the list. An unknown project is answered with
 * 403, and a user who has hidden the Priority field still gets the page, without the priority
 * markup.
 */
package jetbrains.charisma.smartui.print;

import java.util.List;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.RestProgram;
import jetbrains.charisma.smartui.keyword.FieldPool;

import org.junit.Assert;
import org.junit.Test;

/**
 * The print button of the issue list opens (through the PrintIssueList action) the printable list of the
 * issues of the list's project that its query finds.
 */
public class PrintTest extends RestProgram {
  @Test
  public void thePrintableListShowsTheIssuesTheQueryFinds() throws Exception {
    String project = newProject("root");
    List<String> ids = newIssues(project, 3);
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      // The query "Issue 2" is expected to find only the second of the three new issues,
      // ids.get(1).
      window.open("/issues/" + project + "?q=Issue+2");
      window.click("[cn$='-printIssues']");
      Assert.assertTrue(window.page.getUrl().toString(), window.page.getUrl().toString().endsWith("/print/" + project + "?q=Issue+2"));
      Assert.assertTrue(window.text(), window.text().contains(ids.get(1)) && window.text().contains("Issue 2"));
      Assert.assertFalse(window.text().contains(ids.get(0)) || window.text().contains(ids.get(2)));
      Assert.assertNotNull(window.page.querySelector("a[href='/issues/" + project + "?q=Issue+2']"));
    }

    // an unknown project is refused
    Answer unknown = root().get("/print/NO" + project + "?q=Issue");
    // Prefixing "NO" to the key names a project that does not exist; the answer is 403 with a
    // permissions message.
    Assert.assertEquals(403, unknown.status);
    Assert.assertTrue(unknown.body.contains("You have no permissions to view this page"));
  }

  @Test
  public void theListOfAUserWhoHidesThePriorityPrints() throws Exception {
    String project = newProject("root");
    List<String> ids = newIssues(project, 1);
    final String login = unique("print");
    Browser user = newUser(login);
    inTransaction(() -> {
      // Hides the Priority field for the new user only, before that user asks for the print page.
      FieldPool.get().getCustomField(CustomFieldPrototypeImpl.find("Priority")).setVisible(UserImpl.findUser(login), false);
      return null;
    });
    Answer print = user.get("/print/" + project + "?q=");
    Assert.assertEquals(print.body, 200, print.status);
    // The issue is still listed, but no "priority-one-line" markup is rendered.
    Assert.assertTrue(print.body.contains(">" + ids.get(0) + "<") && !print.body.contains("priority-one-line"));
  }
}
