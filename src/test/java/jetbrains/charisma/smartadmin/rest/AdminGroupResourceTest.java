/*
 * Drives the admin group endpoints over HTTP as root and as a plain user. The cases cover
 * creation, reading, renaming, role assignment and removal, deletion, and icon upload and removal.
 * They also check the status codes for guests, users without permission, duplicate names and
 * unknown projects. Most requests use XML or query parameters; one reads roles as JSON, and the
 * icon test builds a multipart body by hand and reads the stored image back from the store in a
 * transaction.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.rest.RestProgram;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.junit.Assert;
import org.junit.Test;

public class AdminGroupResourceTest extends RestProgram {
  @Test
  public void rootCreatesRenamesAndGivesRolesToAGroup() throws Exception {
    Browser root = root();
    String group = unique("team");
    String renamed = unique("crew");
    String project = newProject("root");
    // The name goes in the path, with description and autoJoin as parameters; creation answers
    // 201.
    Assert.assertEquals(201, put(root, "/rest/admin/group/" + group + "?description=Testers&autoJoin=false").status);
    Assert.assertTrue(root.get("/rest/admin/group/" + group).body.contains("description=\"Testers\""));
    // Renaming is a POST with newName; it answers 301 pointing at the new name's URL, after which
    // the old name is 404.
    Answer rename = root.post("/rest/admin/group/" + group + "?newName=" + renamed);
    Assert.assertEquals(301, rename.status);
    Assert.assertTrue(rename.header("Location").endsWith("/rest/admin/group/" + renamed));
    Assert.assertEquals(404, root.get("/rest/admin/group/" + group).status);

    // The role body names the Developer role and lists one project by id.
    Answer role = root.send("PUT", "/rest/admin/group/" + renamed + "/role/Developer", "application/xml", "<userRole name=\"Developer\"><projects><projectRef id=\"" + project + "\"/></projects></userRole>");
    Assert.assertEquals(201, role.status);
    // Roles are requested as JSON here, so the Accept header is set on a raw request.
    Answer roles = root.send(HttpRequest.newBuilder(root.uri("/rest/admin/group/" + renamed + "/role")).header("Accept", "application/json"));
    Assert.assertTrue(roles.body, roles.body.contains("{\"name\":\"Developer\",\"projectRef\":[{\"id\":\"" + project + "\""));
    Assert.assertEquals(200, root.delete("/rest/admin/group/" + renamed + "/role/Developer").status);
    // After removal the XML prolog is stripped by a non-greedy regex, leaving an empty userRoles
    // element.
    Assert.assertEquals("<userRoles></userRoles>", root.get("/rest/admin/group/" + renamed + "/role").body.replaceAll("<\\?xml.*?\\?>", ""));
    Assert.assertEquals(200, root.delete("/rest/admin/group/" + renamed).status);
    Assert.assertFalse(root.get("/rest/admin/group").body.contains(renamed));
  }

  @Test
  public void anIconIsStoredAt16PixelsAndRemoved() throws Exception {
    Browser root = root();
    final String group = unique("icons");
    put(root, "/rest/admin/group/" + group);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 40 by 30 RGB image is written as PNG into memory to serve as the upload.
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The multipart body is assembled by hand: the boundary b0undary must match the one in the
    // Content-Type header below, and a blank CRLF line separates the part headers from the image
    // bytes.
    body.write("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"icon.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes(StandardCharsets.UTF_8));
    body.write(png.toByteArray());
    // The closing boundary carries two trailing dashes.
    body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
    Answer upload = root.send(HttpRequest.newBuilder(root.uri("/rest/admin/group/" + group + "/icon")).header("Content-Type", "multipart/form-data; boundary=b0undary").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    Assert.assertEquals(upload.body, 200, upload.status);
    // Inside a transaction, reads the content blob of the group's icon entity and decodes it to
    // get the width; any exception from the read is rethrown as IllegalStateException.
    int width = inTransaction(new _FunctionTypes._return_P0_E0<Integer>() {
      public Integer invoke() {
        try {
          return ImageIO.read(PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(UserGroupImpl.findUserGroup(group), "icon"), "content")).getWidth();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    });
    // The 40-pixel-wide upload is stored 16 pixels wide.
    Assert.assertEquals(16, width);
    // The first delete removes the icon (200); a second finds none and answers 204.
    Assert.assertEquals(200, root.delete("/rest/admin/group/" + group + "/icon").status);
    Assert.assertEquals(204, root.delete("/rest/admin/group/" + group + "/icon").status);
  }

  @Test
  public void aGuestIsUnauthorizedAndAUserWithoutPermissionForbidden() throws Exception {
    // A guest gets 401, and a plain user gets 403 for listing and creating, yet may list the
    // visible groups, which include All Users.
    Assert.assertEquals(401, new Browser().get("/rest/admin/group").status);
    Browser user = newUser(unique("plain"));
    Assert.assertEquals(403, user.get("/rest/admin/group").status);
    Assert.assertEquals(403, put(user, "/rest/admin/group/" + unique("mine")).status);
    Answer visible = user.get("/rest/admin/group/visible");
    Assert.assertEquals(200, visible.status);
    Assert.assertTrue(visible.body, visible.body.contains("name=\"All Users\""));
  }

  @Test
  public void anExistingGroupConflictsAndAnUnknownProjectIsNotFound() throws Exception {
    Browser root = root();
    String group = unique("twice");
    Assert.assertEquals(201, put(root, "/rest/admin/group/" + group).status);
    // A second PUT with the same name is a 409 conflict.
    Assert.assertEquals(409, put(root, "/rest/admin/group/" + group).status);
    // A role naming a project id that does not exist gives 404.
    Answer role = root.send("PUT", "/rest/admin/group/" + group + "/role/Developer", "application/xml", "<userRole name=\"Developer\"><projects><projectRef id=\"" + unique("NOPE") + "\"/></projects></userRole>");
    Assert.assertEquals(404, role.status);
  }
}
