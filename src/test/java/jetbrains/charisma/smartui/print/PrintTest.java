package jetbrains.charisma.smartui.print;

import java.util.List;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.RestProgram;
import jetbrains.charisma.smartui.keyword.FieldPool;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 16: the PrintIssueList action opens the printable list of a project's issues that the query finds.
 */
public class PrintTest extends RestProgram {
  @Test
  public void thePrintableListShowsTheIssuesTheQueryFinds() throws Exception {
    String project = newProject("root");
    List<String> ids = newIssues(project, 3);
    Browser root = root();
    Answer action = root.get("/_dispatch/PrintIssueList?projectKey=" + project + "&query=Issue+2");
    Assert.assertEquals(302, action.status);
    Assert.assertTrue(action.header("Location"), action.header("Location").endsWith("/print/" + project + "?q=Issue+2"));

    Page print = root.open("/print/" + project + "?q=Issue+2");
    Assert.assertTrue(print.html, print.html.contains(">" + ids.get(1) + "<") && print.html.contains("Issue 2"));
    Assert.assertFalse(print.html.contains(">" + ids.get(0) + "<") || print.html.contains(">" + ids.get(2) + "<"));
    Assert.assertTrue(print.html.contains("href=\"/issues/" + project + "?q=Issue+2\""));

    // an unknown project is refused
    Answer unknown = root.get("/print/NO" + project + "?q=Issue");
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
      FieldPool.get().getCustomField(CustomFieldPrototypeImpl.find("Priority")).setVisible(UserImpl.findUser(login), false);
      return null;
    });
    Answer print = user.get("/print/" + project + "?q=");
    Assert.assertEquals(print.body, 200, print.status);
    Assert.assertTrue(print.body.contains(">" + ids.get(0) + "<") && !print.body.contains("priority-one-line"));
  }
}
