/*
 * Drives the admin user REST endpoints: creating a user by PUT with query parameters, updating by
 * POST, adding the user to a group that carries a role, and filtering the user list by group and
 * by role. The other tests check the error answers: 401 with no login, 403 with the permission
 * message for a plain user, 409 for an existing login, 400 without an email, and 404 for an
 * unknown user or group. Query strings are built by Browser.encode from name and value pairs.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

public class AdminUserResourceTest extends RestProgram {
  @Test
  public void rootCreatesUpdatesAndGroupsAUser() throws Exception {
    Browser root = root();
    String login = unique("user");
    // fullName, email and password are all given here; the password is used below to log in as the
    // new user.
    Answer created = put(root, "/rest/admin/user/" + login + "?" + Browser.encode("fullName", "Ann Smith", "email", login + "@example.com", "password", "pw1"));
    Assert.assertEquals(201, created.status);
    Assert.assertTrue(created.header("Location").endsWith("/rest/admin/user/" + login));
    // The update names the user by a login parameter instead of the path and sends only fullName,
    // so the email set at creation must still be there afterwards.
    Answer updated = root.post("/rest/admin/user?" + Browser.encode("login", login, "fullName", "Ann Jones"));
    Assert.assertEquals(200, updated.status);
    Answer user = root.get("/rest/admin/user/" + login);
    Assert.assertTrue(user.body, user.body.contains("fullName=\"Ann Jones\"") && user.body.contains("email=\"" + login + "@example.com\""));
    new Browser().login(login, "pw1");

    String group = unique("group");
    Assert.assertEquals(201, put(root, "/rest/admin/group/" + group).status);
    // The group is given the Developer role, so once the user joins, Developer appears in the
    // user's role list and the role filter finds the login.
    root.send("PUT", "/rest/admin/group/" + group + "/role/Developer", "application/xml", "<userRole name=\"Developer\"/>");
    Assert.assertEquals(200, root.post("/rest/admin/user/" + login + "/group/" + group).status);
    Assert.assertTrue(root.get("/rest/admin/user/" + login + "/group").body.contains("name=\"" + group + "\""));
    Assert.assertTrue(root.get("/rest/admin/user/" + login + "/role").body.contains("name=\"Developer\""));
    Assert.assertTrue(root.get("/rest/admin/user?" + Browser.encode("group", group)).body.contains("login=\"" + login + "\""));
    Assert.assertTrue(root.get("/rest/admin/user?" + Browser.encode("role", "Developer")).body.contains("login=\"" + login + "\""));
    Assert.assertEquals(200, root.delete("/rest/admin/user/" + login + "/group/" + group).status);
    // After the user leaves the group, the group filter's answer no longer contains the login at
    // all.
    Assert.assertFalse(root.get("/rest/admin/user?" + Browser.encode("group", group)).body.contains(login));
    Assert.assertTrue(root.get("/rest/admin/systemuser").body.contains("login=\"Deleted User\""));
  }

  @Test
  public void aGuestIsUnauthorizedAndAUserWithoutPermissionForbidden() throws Exception {
    Assert.assertEquals(401, new Browser().get("/rest/admin/user").status);
    Browser user = newUser(unique("plain"));
    Answer list = user.get("/rest/admin/user");
    Assert.assertEquals(403, list.status);
    Assert.assertTrue(list.body, list.body.startsWith("You do not have permissions to read user."));
    Assert.assertEquals(403, put(user, "/rest/admin/user/" + unique("made") + "?email=a@example.com").status);
    // Even a change to root's fullName is refused with 403 for a user without permission.
    Assert.assertEquals(403, user.post("/rest/admin/user?login=root&fullName=Someone").status);
  }

  @Test
  public void anExistingLoginConflictsAndEmailIsRequired() throws Exception {
    Browser root = root();
    Assert.assertEquals(409, put(root, "/rest/admin/user/root?email=r@example.com").status);
    Answer noEmail = put(root, "/rest/admin/user/" + unique("mailless"));
    Assert.assertEquals(400, noEmail.status);
    // The reason for the 400 comes back quoted in the ETag header.
    Assert.assertEquals("\"email is required\"", noEmail.header("ETag"));
    Assert.assertEquals(404, root.get("/rest/admin/user/" + unique("ghost")).status);
    // A group filter naming a group that doesn't exist answers 404 instead of an empty list.
    Assert.assertEquals(404, root.get("/rest/admin/user?group=" + unique("nogroup")).status);
  }
}
