/*
 * Tests the manual order of a project's issues. POST moveIssue puts an issue first, or right after
 * a leading one; resetIssuePosition drops one issue from the order; the list page's reset control
 * drops all of them. Results are read back through order, which asks IssueFolderUtil's ordered
 * issues provider as root, and through ordered, the project's numberOfOrdered. Refusals are
 * checked by the messageCode in the XML body, except the signed-out request, which gets HTTP 401.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.rest.RestProgram;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.ContextFactory;
import jetbrains.youtrack.core.persistent.ProjectImpl;

import org.htmlunit.html.DomNode;
import org.junit.Assert;
import org.junit.Test;

public class FolderResourceTest extends RestProgram {
  @Test
  public void movedIssuesComeFirstInTheProjectUntilReset() throws Exception {
    Browser root = root();
    String project = newProject("root");
    // newIssues returns ids of the form project-number for issues 1 to 3.
    List<String> issues = newIssues(project, 3);
    Answer first = root.post("/rest/folder/" + project + "/moveIssue?moved=" + issues.get(2));
    Assert.assertTrue(first.body, first.body.contains("<watchFolder id=\"" + project + "\" messageCode=\"200\"/>"));
    // With leading set to issues[2], issues[0] goes right after it.
    Assert.assertTrue(root.post("/rest/folder/" + project + "/moveIssue?moved=" + issues.get(0) + "&leading=" + issues.get(2)).body.contains("messageCode=\"200\""));
    // The list's toString, for example "[X-3, X-1]", loses its brackets and commas and becomes
    // "X-3 X-1".
    Assert.assertEquals(issues.get(2) + " " + issues.get(0), order(project).subList(0, 2).toString().replaceAll("[\\[\\],]", ""));
    Assert.assertEquals(2, ordered(project));

    Assert.assertTrue(root.post("/rest/folder/" + project + "/resetIssuePosition?issue=" + issues.get(0)).body.contains("messageCode=\"200\""));
    // After issues[0] is reset, issues[2] is the only ordered issue and is still first.
    Assert.assertEquals(issues.get(2), order(project).get(0));
    Assert.assertEquals(1, ordered(project));
  }

  @Test
  public void theIssueListShowsTheManualOrderFirstWithItsResetLink() throws Exception {
    Browser root = root();
    String project = newProject("root");
    newIssues(project, 3);
    // The Window has its own signed-in session; the REST calls go through the separate root
    // Browser.
    try (Window window = new Window().login("root", ROOT_PASSWORD)) {
      // the issue listed last is moved first
      window.open("/issues/" + project);
      String last = listed(window).get(2);
      root.post("/rest/folder/" + project + "/moveIssue?moved=" + last);
      // The page is opened again so it shows the order after the move.
      window.open("/issues/" + project);
      Assert.assertEquals(last, listed(window).get(0));
      // While an order exists, the reset control lacks the hidden class.
      Assert.assertFalse(window.find("[cn$='-resetCustomOrder']").getAttribute("class").contains("hidden"));

      // its × forgets the whole manual order
      window.click("[cn$='-resetCustomOrder']");
      Assert.assertEquals(0, ordered(project));
      Assert.assertTrue(window.find("[cn$='-resetCustomOrder']").getAttribute("class").contains("hidden"));
      // After the reset the moved issue is no longer first, and all three issues are still listed.
      Assert.assertNotEquals(last, listed(window).get(0));
      Assert.assertEquals(3, listed(window).size());
    }
  }

  // the ids of the issues in the order the list shows them
  private static List<String> listed(Window window) {
    // Collects the trimmed text of every .issueIdAnchor in document order.
    List<String> ids = new ArrayList<String>();
    for (DomNode anchor : window.page.querySelectorAll(".issueIdAnchor")) {
      ids.add(anchor.getTextContent().trim());
    }
    return ids;
  }

  @Test
  public void whoMayNotUpdateTheFolderOrNamesNoIssueGetsAnErrorCode() throws Exception {
    String project = newProject("root");
    List<String> issues = newIssues(project, 1);
    // A new user with only the default groups is answered with messageCode 403, whose params name
    // the project.
    Answer forbidden = newUser(unique("plain")).post("/rest/folder/" + project + "/moveIssue?moved=" + issues.get(0));
    Assert.assertTrue(forbidden.body, forbidden.body.contains("messageCode=\"403\"><params value=\"Project " + project + "\"/><params value=\"user\"/><params value=\"root\"/>"));
    Browser root = root();
    // Without the moved parameter the answer is 500 with an empty-id message; X-99 does not exist,
    // since only one issue was made.
    Assert.assertTrue(root.post("/rest/folder/" + project + "/moveIssue").body.contains("messageCode=\"500\"><params value=\"Empty moved issue id\"/>"));
    Assert.assertTrue(root.post("/rest/folder/" + project + "/moveIssue?moved=" + project + "-99").body.contains("<params value=\"Moved issue not found. Id: " + project + "-99\"/>"));
    // With orderExpected=true and no manual order in the project yet, the move is answered with
    // 406.
    Assert.assertTrue(root.post("/rest/folder/" + project + "/moveIssue?orderExpected=true&moved=" + issues.get(0)).body.contains("messageCode=\"406\""));
    // None of the refused moves stored an order.
    Assert.assertEquals(0, ordered(project));
    Assert.assertEquals(401, new Browser().post("/rest/folder/" + project + "/moveIssue?moved=" + issues.get(0)).status);
  }

  // the issues of the project as its ordered list gives them
  private static List<String> order(final String project) {
    return inTransaction(new _FunctionTypes._return_P0_E0<List<String>>() {
      public List<String> invoke() {
        List<String> ids = new ArrayList<String>();
        Entity folder = ProjectImpl.findProject(project);
        // Ids are built as project-numberInProject, so they compare directly with the REST ids
        // from newIssues.
        Iterable<Entity> issues = IssueFolderUtil.getOrderedIssuesProvider(folder).getIssues(UserImpl.findUser("root"), ((ContextFactory) ServiceLocator.getBean("contextFactory")).createContext(), false);
        for (Entity issue : issues) {
          ids.add(project + "-" + PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null));
        }
        return ids;
      }
    });
  }

  private static int ordered(final String project) {
    return inTransaction(new _FunctionTypes._return_P0_E0<Integer>() {
      public Integer invoke() {
        // Reads 0 when the project has no numberOfOrdered value.
        return PrimitiveAssociationSemantics.get(ProjectImpl.findProject(project), "numberOfOrdered", Integer.class, 0);
      }
    });
  }
}
