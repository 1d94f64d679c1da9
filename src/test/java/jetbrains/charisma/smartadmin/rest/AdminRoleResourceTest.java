/*
 * Exercises the admin role REST endpoints through the RestProgram helpers, checking the status,
 * body and headers of each answer. One test takes a role through creation, two grants, a rename
 * and a revoke, and each step builds on the role the earlier steps left. The other test checks the
 * error statuses for an unknown permission, a repeated creation, a user without rights and a
 * request with no login. Role names come from unique.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

public class AdminRoleResourceTest extends RestProgram {
  @Test
  public void rootCreatesARoleGrantsPermissionsAndRenamesIt() throws Exception {
    Browser root = root();
    String role = unique("Tester");
    String renamed = unique("Checker");
    // Creation is a PUT with the description as a query parameter; that description is later
    // expected on the renamed role.
    Answer created = put(root, "/rest/admin/role/" + role + "?description=Tests");
    Assert.assertEquals(201, created.status);
    Assert.assertEquals(200, root.post("/rest/admin/role/" + role + "/permission/READ_ISSUE").status);
    Assert.assertEquals(200, root.post("/rest/admin/role/" + role + "/permission/UPDATE_ISSUE").status);
    Answer permissions = root.get("/rest/admin/role/" + role + "/permission");
    // The check is one substring spanning both elements, so READ_ISSUE must come first, with the
    // description "Read Issue", and be followed directly by UPDATE_ISSUE.
    Assert.assertTrue(permissions.body, permissions.body.contains("<permission name=\"READ_ISSUE\" description=\"Read Issue\"/><permission name=\"UPDATE_ISSUE\""));
    // Renaming is a POST with newName and answers 301, with a Location ending in the new role's
    // path; the description and the role list follow the new name.
    Answer rename = root.post("/rest/admin/role/" + role + "?newName=" + renamed);
    Assert.assertEquals(301, rename.status);
    Assert.assertTrue(rename.header("Location"), rename.header("Location").endsWith("/rest/admin/role/" + renamed));
    Assert.assertTrue(root.get("/rest/admin/role/" + renamed).body.contains("description=\"Tests\""));
    Assert.assertTrue(root.get("/rest/admin/role").body.contains("name=\"" + renamed + "\""));
    // A DELETE on the permission path revokes it, so the role's permission list no longer names
    // READ_ISSUE.
    Assert.assertEquals(200, root.delete("/rest/admin/role/" + renamed + "/permission/READ_ISSUE").status);
    Assert.assertFalse(root.get("/rest/admin/role/" + renamed + "/permission").body.contains("READ_ISSUE"));
  }

  @Test
  public void anUnknownPermissionIsNotFoundAndAUserWithoutPermissionForbidden() throws Exception {
    Browser root = root();
    String role = unique("Viewer");
    put(root, "/rest/admin/role/" + role);
    Answer unknown = root.post("/rest/admin/role/" + role + "/permission/READ_EVERYTHING");
    Assert.assertEquals(404, unknown.status);
    Assert.assertEquals("Permission not found: READ_EVERYTHING", unknown.body);
    // A second PUT of an existing name gets 409 instead of replacing the role.
    Assert.assertEquals(409, put(root, "/rest/admin/role/" + role).status);
    Browser user = newUser(unique("plain"));
    Assert.assertEquals(403, user.get("/rest/admin/role").status);
    Assert.assertEquals(403, user.post("/rest/admin/role/" + role + "/permission/READ_ISSUE").status);
    // A Browser with no login gets 401, while a logged-in user without rights gets 403.
    Assert.assertEquals(401, new Browser().get("/rest/admin/role").status);
  }
}
