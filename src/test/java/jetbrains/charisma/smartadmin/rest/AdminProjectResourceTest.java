/*
 * Exercises the admin project endpoints: creation by query parameters and by JSON body, reading as
 * XML and JSON, listing, and deletion. It also checks the refusals for a dashed id, an unknown
 * lead, a duplicate id, a user without permission and a guest.
 */
package jetbrains.charisma.smartadmin.rest;

import java.net.http.HttpRequest;

import jetbrains.charisma.rest.RestProgram;

import org.junit.Assert;
import org.junit.Test;

public class AdminProjectResourceTest extends RestProgram {
  @Test
  public void rootCreatesReadsAndDeletesProjects() throws Exception {
    Browser root = root();
    String lead = unique("lead");
    // The lead must exist before a project names it; otherwise the PUT gives 404, as the second
    // test shows.
    newUser(lead);
    String id = unique("P");
    Answer created = put(root, "/rest/admin/project/" + id + "?" + Browser.encode("projectName", "Tracker " + id, "projectLeadLogin", lead, "description", "Our tracker"));
    Assert.assertEquals(201, created.status);
    // Creation answers 201 with a Location at the new project's URL.
    Assert.assertTrue(created.header("Location").endsWith("/rest/admin/project/" + id));
    Answer project = root.get("/rest/admin/project/" + id);
    Assert.assertTrue(project.body, project.body.contains("name=\"Tracker " + id + "\" id=\"" + id + "\" description=\"Our tracker\" archived=\"false\" lead=\"" + lead + "\""));

    String fromBody = unique("J");
    // The JSON form carries the id in the body and PUTs to the collection path.
    Answer json = root.send("PUT", "/rest/admin/project", "application/json", "{\"id\":\"" + fromBody + "\",\"name\":\"From JSON\",\"lead\":\"root\"}");
    Assert.assertEquals(json.body, 201, json.status);
    // Reading with an Accept of application/json returns an object that starts with name, then id.
    Answer read = root.send(HttpRequest.newBuilder(root.uri("/rest/admin/project/" + fromBody)).header("Accept", "application/json"));
    Assert.assertTrue(read.body, read.body.startsWith("{\"name\":\"From JSON\",\"id\":\"" + fromBody + "\""));
    Assert.assertTrue(root.get("/rest/admin/project").body.contains("id=\"" + fromBody + "\""));

    // After deletion the project is 404 and absent from the list.
    Assert.assertEquals(200, root.delete("/rest/admin/project/" + fromBody).status);
    Assert.assertEquals(404, root.get("/rest/admin/project/" + fromBody).status);
    Assert.assertFalse(root.get("/rest/admin/project").body.contains("id=\"" + fromBody + "\""));
  }

  @Test
  public void badIdsUnknownLeadsAndUsersWithoutPermissionAreRefused() throws Exception {
    Browser root = root();
    Answer dash = put(root, "/rest/admin/project/A-B?projectName=Dashed&projectLeadLogin=root");
    Assert.assertEquals(400, dash.status);
    // The reason comes back quoted in the ETag header.
    Assert.assertEquals("\"Dash is not allowed in [projectId].\"", dash.header("ETag"));
    String ghost = unique("ghost");
    Answer unknownLead = put(root, "/rest/admin/project/" + unique("P") + "?projectName=Led&projectLeadLogin=" + ghost);
    Assert.assertEquals(404, unknownLead.status);
    // For an unknown lead, the reason is the plain body.
    Assert.assertEquals("User not found: " + ghost, unknownLead.body);
    String id = newProject("root");
    // Reusing an existing project id gives 409.
    Assert.assertEquals(409, put(root, "/rest/admin/project/" + id + "?projectName=Again&projectLeadLogin=root").status);
    Browser user = newUser(unique("plain"));
    // A plain user gets 403 for creating and deleting; a guest gets 401.
    Assert.assertEquals(403, put(user, "/rest/admin/project/" + unique("P") + "?projectName=Mine&projectLeadLogin=root").status);
    Assert.assertEquals(403, user.delete("/rest/admin/project/" + id).status);
    Assert.assertEquals(401, new Browser().get("/rest/admin/project").status);
  }
}
