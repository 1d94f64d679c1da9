/*
 * Exercises the visibilityGroups endpoint: a group that root has just created appears among the
 * groups offered for an issue, "All Users" is not listed, an unknown issue id gives 404, and a
 * browser that never logged in gets 401.
 */
package jetbrains.charisma.restInternal;

import java.util.List;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

public class IssueInternalResourceTest extends RestProgram {
  @Test
  public void anIssueCanBeMadeVisibleToTheGroupsOfItsReader() throws Exception {
    Browser root = root();
    String group = unique("insiders");
    // The group is created before the lookup, so it exists when the groups are listed.
    put(root, "/rest/admin/group/" + group);
    List<String> issues = newIssues(newProject("root"), 1);
    Answer groups = root.get("/rest/issueInternal/visibilityGroups/" + issues.get(0));
    Assert.assertEquals(200, groups.status);
    Assert.assertTrue(groups.body, groups.body.contains("<userGroup name=\"" + group + "\""));
    Assert.assertFalse(groups.body, groups.body.contains("All Users"));
  }

  @Test
  public void anUnknownIssueIsNotFoundAndAGuestUnauthorized() throws Exception {
    Assert.assertEquals(404, root().get("/rest/issueInternal/visibilityGroups/" + unique("NONE") + "-1").status);
    List<String> issues = newIssues(newProject("root"), 1);
    Assert.assertEquals(401, new Browser().get("/rest/issueInternal/visibilityGroups/" + issues.get(0)).status);
  }
}
