/*
 * Makes a project with issues as root and renders list pages over it through the inherited browser
 * helpers. The first test checks that three query-driven pages list every issue and that a text
 * query narrows the list. The second test tags one issue in a store transaction and checks that
 * the tag's page lists only that issue.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.RestProgram;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.Test;

/**
 * The Issues, Search and Tag pages list the issues their query finds.
 */
public class IssueListPagesTest extends RestProgram {
  @Test
  public void theIssueListPagesListTheIssuesOfTheirQuery() throws Exception {
    String project = newProject("root");
    List<String> ids = newIssues(project, 3);
    Browser root = root();
    // The Issues page takes the project in its path, while Search and Tag take it as a project:
    // query, with + standing for the space.
    for (String path : new String[]{"/issues/" + project, "/search?q=project:+" + project, "/tag?q=project:+" + project}) {
      Page page = root.open(path);
      for (String id : ids) {
        // Matching >id< needs the id as an element's whole text, so X-1 is not found inside X-10.
        Assert.assertTrue(path + " lists " + id, page.html.contains(">" + id + "<"));
      }
    }
    // The query Issue+2 must keep only ids.get(1), the second issue made, and must put the query
    // text at the start of the page title.
    Page narrowed = root.open("/issues/" + project + "?q=Issue+2");
    Assert.assertTrue(narrowed.html, narrowed.html.contains("<title>Issue 2 |"));
    Assert.assertTrue(narrowed.html.contains(">" + ids.get(1) + "<"));
    Assert.assertFalse(narrowed.html.contains(">" + ids.get(0) + "<") || narrowed.html.contains(">" + ids.get(2) + "<"));
  }

  @Test
  public void theTagPageListsTheIssuesOfItsTag() throws Exception {
    String project = newProject("root");
    final List<String> ids = newIssues(project, 2);
    final String tagName = unique("Tagged");
    // Finding the tag and tagging the issue share one transaction, which returns the tag's id
    // string for the /tag/ URL.
    String tagId = inTransaction(() -> {
      Entity tag = IssueTagImpl.getTag(UserImpl.findRoot(), tagName, true);
      ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).tag(IssueImpl.fromId(ids.get(1)), tag);
      return tag.toIdString();
    });
    Page page = root().open("/tag/" + tagId);
    Assert.assertTrue(page.html, page.html.contains("<title>" + tagName));
    Assert.assertTrue(page.html.contains(">" + ids.get(1) + "<"));
    Assert.assertFalse(page.html.contains(">" + ids.get(0) + "<"));
  }
}
