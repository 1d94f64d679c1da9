/*
 * Exercises the admin issue link type endpoints. Root creates a directed type, reads it back,
 * links two issues through it directly in the store, counts its uses, then renames and deletes it.
 * A second test covers a read-only type, a missing outward name, a duplicate name, and the
 * statuses for a plain user and a guest. Error reasons are read from the ETag header, in quotes.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.List;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.RestProgram;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.junit.Assert;
import org.junit.Test;

public class AdminIssueLinkTypeResourceTest extends RestProgram {
  @Test
  public void rootCreatesCountsRenamesAndDeletesALinkType() throws Exception {
    Browser root = root();
    final String name = unique("Blocks");
    String renamed = unique("Stops");
    // Outward name, inward name and directed are sent as encoded query parameters on the PUT.
    Answer created = put(root, "/rest/admin/issueLinkType/" + name + "?" + Browser.encode("outwardName", "blocks " + name, "inwardName", "is blocked by " + name, "directed", "true"));
    Assert.assertEquals(201, created.status);
    Answer type = root.get("/rest/admin/issueLinkType/" + name);
    // The read-back type also reports aggregation and readOnly as false.
    Assert.assertTrue(type.body, type.body.contains("outwardName=\"blocks " + name + "\" inwardName=\"is blocked by " + name + "\" directed=\"true\" aggregation=\"false\" readOnly=\"false\""));

    final List<String> issues = newIssues(newProject("root"), 2);
    // The link is made in the store rather than over HTTP: the prototype found by name supplies
    // the two association names, and createManyToMany joins the first issue to the second under
    // them.
    inTransaction(new _FunctionTypes._return_P0_E0<Object>() {
      public Object invoke() {
        Entity prototype = IssueLinkPrototypeImpl.find(name);
        UndirectedAssociationSemantics.createManyToMany(IssueImpl.fromId(issues.get(0)), PrimitiveAssociationSemantics.get(prototype, "sourceToTargetAssociationName", String.class, null), PrimitiveAssociationSemantics.get(prototype, "targetToSourceAssociationName", String.class, null), IssueImpl.fromId(issues.get(1)));
        return null;
      }
    });
    // With one link made, the count endpoint answers 1.
    Assert.assertTrue(root.get("/rest/admin/issueLinkType/" + name + "/count").body.endsWith("<count value=\"1\"/>"));

    // A rename that also changes the outward name answers 301 to the new name's URL.
    Answer rename = root.post("/rest/admin/issueLinkType/" + name + "?" + Browser.encode("newName", renamed, "outwardName", "stops " + name));
    Assert.assertEquals(301, rename.status);
    Assert.assertTrue(rename.header("Location").endsWith("/rest/admin/issueLinkType/" + renamed));
    Assert.assertTrue(root.get("/rest/admin/issueLinkType").body.contains("name=\"" + renamed + "\" prototype="));
    Assert.assertEquals(200, root.delete("/rest/admin/issueLinkType/" + renamed).status);
    Assert.assertEquals(404, root.get("/rest/admin/issueLinkType/" + renamed).status);
  }

  @Test
  public void aReadOnlyTypeStaysAndUsersWithoutAdminRightsAreRefused() throws Exception {
    Browser root = root();
    // Duplicate is expected to exist as a read-only type: deleting it gives 400, and it is still
    // readable afterwards.
    Answer readOnly = root.delete("/rest/admin/issueLinkType/Duplicate");
    Assert.assertEquals(400, readOnly.status);
    Assert.assertEquals(200, root.get("/rest/admin/issueLinkType/Duplicate").status);
    // Directed without an outward name is 400, with the reason returned in the ETag header.
    Answer noOutward = put(root, "/rest/admin/issueLinkType/" + unique("Half") + "?directed=true");
    Assert.assertEquals(400, noOutward.status);
    Assert.assertEquals("\"outwardName is required\"", noOutward.header("ETag"));
    // Relates already exists, so creating it again gives 409.
    Assert.assertEquals(409, put(root, "/rest/admin/issueLinkType/Relates?outwardName=relates").status);
    Browser user = newUser(unique("plain"));
    // A plain user may read a type but is refused the count and deletion; a guest gets 401 even
    // for the list.
    Assert.assertEquals(200, user.get("/rest/admin/issueLinkType/Relates").status);
    Assert.assertEquals(403, user.get("/rest/admin/issueLinkType/Relates/count").status);
    Assert.assertEquals(403, user.delete("/rest/admin/issueLinkType/Relates").status);
    Assert.assertEquals(401, new Browser().get("/rest/admin/issueLinkType").status);
  }
}
