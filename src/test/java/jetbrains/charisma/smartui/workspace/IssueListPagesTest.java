package jetbrains.charisma.smartui.workspace;

import java.util.List;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 14: the Issues, Search and Tag pages list the issues their query finds.
 */
public class IssueListPagesTest extends RestProgram {
  @Test
  public void theIssueListPagesListTheIssuesOfTheirQuery() throws Exception {
    String project = newProject("root");
    List<String> ids = newIssues(project, 3);
    Browser root = root();
    for (String path : new String[]{"/issues/" + project, "/search?q=project:+" + project, "/tag?q=project:+" + project}) {
      Page page = root.open(path);
      for (String id : ids) {
        Assert.assertTrue(path + " lists " + id, page.html.contains(">" + id + "<"));
      }
    }
    Page narrowed = root.open("/issues/" + project + "?q=Issue+2");
    Assert.assertTrue(narrowed.html.contains(">" + ids.get(1) + "<"));
    Assert.assertFalse(narrowed.html.contains(">" + ids.get(0) + "<") || narrowed.html.contains(">" + ids.get(2) + "<"));
  }
}
