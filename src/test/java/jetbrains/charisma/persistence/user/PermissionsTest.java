package jetbrains.charisma.persistence.user;

import java.util.List;

import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.rest.RestProgram;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * A user gets the permissions of his groups' roles in the roles' projects only, the guest only what his own
 * groups give; seen over HTTP. The default roles of "All Users" (Observer) and "New Users" (Reporter), which count
 * in every project, are taken away during each test, as an administrator restricting his tracker would.
 */
public class PermissionsTest extends RestProgram {
  /**
   * Pairs of group and role.
   */
  private static final String[][] DEFAULT_ROLES = {{"All Users", "Observer"}, {"New Users", "Reporter"}};

  @Before
  public void restrictTheDefaultGroups() throws Exception {
    for (String[] groupRole : DEFAULT_ROLES) {
      // The space in the group name is encoded as %20 for the URL path.
      Assert.assertEquals(200, root().delete("/rest/admin/group/" + groupRole[0].replace(" ", "%20") + "/role/" + groupRole[1]).status);
    }
  }

  // the roles count in every project again (over REST a role is given in the projects there are)
  @After
  public void restoreTheDefaultGroups() {
    inTransaction(() -> {
      for (String[] groupRole : DEFAULT_ROLES) {
        // Given through the entities, not REST, so the role again counts in every project.
        UserRoleImpl.createRoleForGroup(UserGroupImpl.findUserGroup(groupRole[0]), RoleImpl.findOrCreate(groupRole[1], "name"));
      }
      return null;
    });
  }

  // a new group whose role is the given one in the project
  private static String groupWithRole(String role, String project) throws Exception {
    // A unique name, so groups from different tests never clash.
    String group = unique("team");
    Browser root = root();
    Assert.assertEquals(201, put(root, "/rest/admin/group/" + group).status);
    // The role is given in the one project named by projectRef.
    Answer given = root.send("PUT", "/rest/admin/group/" + group + "/role/" + role, "application/xml", "<userRole name=\"" + role + "\"><projects><projectRef id=\"" + project + "\"/></projects></userRole>");
    Assert.assertEquals(given.body, 201, given.status);
    return group;
  }

  @Test
  public void aGroupsRoleCountsInItsProjectOnly() throws Exception {
    String login = unique("dev");
    Browser user = newUser(login);
    String mine = newProject("root");
    String other = newProject("root");
    List<String> myIssues = newIssues(mine, 2);
    List<String> otherIssues = newIssues(other, 1);
    // Joining the group makes the user a Developer in mine only.
    Assert.assertEquals(200, root().post("/rest/admin/user/" + login + "/group/" + groupWithRole("Developer", mine)).status);

    Assert.assertEquals(200, user.get("/issue/" + myIssues.get(0)).status);
    Assert.assertEquals(403, user.get("/issue/" + otherIssues.get(0)).status);
    String list = user.open("/issues?q=Issue").html;
    // Only the two issues of mine are found; the other project's issue is not counted.
    Assert.assertTrue(list, list.contains("Found 2 issues"));
    Assert.assertFalse(list.contains(otherIssues.get(0)));

    Assert.assertEquals(200, user.get("/rest/admin/project/" + mine).status);
    Assert.assertEquals(403, user.get("/rest/admin/project/" + other).status);
    // Developer reads users but does not create projects nor read roles
    Assert.assertEquals(200, user.get("/rest/admin/user").status);
    Assert.assertEquals(403, put(user, "/rest/admin/project/" + unique("P") + "?projectName=Mine&projectLeadLogin=" + login).status);
    Assert.assertEquals(403, user.get("/rest/admin/role").status);
  }

  @Test
  public void theGuestGetsOnlyWhatHisGroupsGive() throws Exception {
    String open = newProject("root");
    String closed = newProject("root");
    List<String> openIssues = newIssues(open, 1);
    List<String> closedIssues = newIssues(closed, 1);
    Browser guest = new Browser().login("guest", "any");
    // With the default roles removed, the guest reads nothing.
    Assert.assertEquals(403, guest.get("/issue/" + openIssues.get(0)).status);

    String group = groupWithRole("Observer", open);
    Assert.assertEquals(200, root().post("/rest/admin/user/guest/group/" + group).status);
    try {
      Assert.assertEquals(200, guest.get("/issue/" + openIssues.get(0)).status);
      Assert.assertEquals(403, guest.get("/issue/" + closedIssues.get(0)).status);
      Assert.assertEquals(200, guest.get("/rest/admin/project/" + open).status);
      Assert.assertEquals(403, guest.get("/rest/admin/project/" + closed).status);
      Assert.assertEquals(403, guest.get("/rest/admin/user").status);
    } finally {
      // Deleted in finally, so the guest loses the role even when an assertion fails.
      Assert.assertEquals(200, root().delete("/rest/admin/group/" + group).status);
    }
    // Once the group is gone, the guest's access ends.
    Assert.assertEquals(403, guest.get("/issue/" + openIssues.get(0)).status);
  }
}
