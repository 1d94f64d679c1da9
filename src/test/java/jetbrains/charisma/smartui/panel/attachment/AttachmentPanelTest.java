package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.junit.Test;

public class AttachmentPanelTest extends RunningProgram {
  // the upload address of the page's attach actions: new AttachActionsController(<url>, <window>, <issue id>)
  static String uploadUrl(Page page) {
    Matcher controller = Pattern.compile("new AttachActionsController\\(\"([^\"]+)\", \"[^\"]+\", \"([^\"]+)\"\\)").matcher(page.html);
    Assert.assertTrue(controller.find());
    return controller.group(1) + controller.group(2) + "/attachment/";
  }

  @Test
  public void attachesAFileAndShowsItOutlined() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "With a file", UserImpl.findRoot()));
    Page page = new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issue)));

    Answer upload = page.upload(uploadUrl(page) + "new", "notes.txt", "text/plain", "some notes".getBytes(StandardCharsets.UTF_8));
    Assert.assertEquals(upload.body, 200, upload.status);
    Entity attachment = inTransaction(() -> QueryOperations.getFirst(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)));
    Assert.assertEquals(attachment.toIdString(), upload.body);
    Assert.assertEquals("notes.txt", inTransaction(() -> PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
    Assert.assertEquals("some notes", inTransaction(() -> PrimitiveAssociationSemantics.getBlobAsString(attachment, "content")));
    Assert.assertEquals(UserImpl.findRoot(), inTransaction(() -> AssociationSemantics.getToOne(attachment, "author")));

    // the page's subscriber of uploads refreshes the panel, the new file outlined
    String answer = page.post("-AttachmentPanel:methodCall_attachCallback").body;
    Assert.assertTrue(answer, answer.contains("Webr.cmd.replace(\"id_SmartUI-I-AttachmentPanel-attachmentsPanel_") && answer.contains("class=\\\"attach outline ") && answer.contains("notes.txt&nbsp;"));
  }

  @Test
  public void renamesRestrictsAndDeletesAnAttachment() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "File to edit", UserImpl.findRoot()));
    Page page = new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issue)));
    String attachmentId = page.upload(uploadUrl(page) + "new", "draft.txt", "text/plain", "v1".getBytes(StandardCharsets.UTF_8)).body;
    Entity attachment = inTransaction(() -> (Entity) TypeConvertManager.getInstance().fromString(attachmentId, Entity.class.getName()));
    page.post("-AttachmentPanel:methodCall_attachCallback");

    String answer = page.post("-editAttachment:click").body;
    Assert.assertTrue(answer, answer.contains("Webr.cmd.setVisible(\"SmartUI-I-AttachmentPanel-ua_") && answer.contains("value=\\\"draft\\\""));
    String combo = page.event("-ua_" + inTransaction(() -> issue.toIdString()) + "-visibility-updAttPermittedGroup:Load");
    Matcher newUsers = Pattern.compile("\\{text: \"New Users\", id: \"([^\"]+)\"\\}").matcher(page.post(combo, "prefix", "New").body);
    Assert.assertTrue(newUsers.find());
    String dialog = combo.substring(0, combo.indexOf("-visibility-"));

    answer = page.post(dialog + ":methodCall_cancel", dialog + "-newName", "other").body;
    Assert.assertTrue(answer, answer.contains("Webr.cmd.setVisible(\"" + dialog + "-updateAttachmentDlg\", false)"));
    Assert.assertEquals("draft.txt", inTransaction(() -> PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
    page.post("-editAttachment:click");

    // a name with a slash is refused
    answer = page.post(dialog + ":methodCall_update", dialog + "-newName", "a/b", dialog + "-visibility-updAttPermittedGroup", newUsers.group(1)).body;
    Assert.assertTrue(answer, answer.contains("Name can t contain symbols"));
    Assert.assertEquals("draft.txt", inTransaction(() -> PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));

    answer = page.post(dialog + ":methodCall_update", dialog + "-newName", "final", dialog + "-visibility-updAttPermittedGroup", newUsers.group(1)).body;
    Assert.assertEquals("final.txt", inTransaction(() -> PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
    Assert.assertEquals("New Users", inTransaction(() -> PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.getToMany(attachment, "permittedGroup")), "name", String.class, null)));
    Assert.assertTrue(answer, answer.contains("Webr.cmd.setVisible(\"" + dialog + "-updateAttachmentDlg\", false)") && answer.contains("final.txt&nbsp;"));

    answer = page.post(":methodCall_deleteAttachment").body;
    Assert.assertTrue(inTransaction(() -> QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "attachments"))));
    Assert.assertTrue(answer, answer.contains("Webr.cmd.replace(\"id_SmartUI-I-AttachmentPanel-attachmentsPanel_") && !answer.contains("final.txt"));
  }

  @Test
  public void theEditDialogRemovesTheFile() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Files to remove", UserImpl.findRoot()));
    Page page = new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issue)));
    String gone = page.upload(uploadUrl(page) + "new", "gone.txt", "text/plain", "x".getBytes(StandardCharsets.UTF_8)).body;
    String kept = page.upload(uploadUrl(page) + "new", "kept.txt", "text/plain", "y".getBytes(StandardCharsets.UTF_8)).body;
    page.post("-AttachmentPanel:methodCall_attachCallback");
    page.post("-a_" + gone + "-editAttachment:click");

    String answer = page.post("-ua_" + inTransaction(() -> issue.toIdString()) + ":methodCall_remove").body;
    Assert.assertEquals(1, (long) inTransaction(() -> QueryOperations.getSize(AssociationSemantics.getToMany(issue, "attachments"))));
    Assert.assertTrue(answer, answer.contains("Webr.cmd.replace(\"id_SmartUI-I-AttachmentPanel-attachmentsPanel_") && answer.contains("kept.txt") && !answer.contains("gone"));
    // the dialog opens for the other file
    Assert.assertTrue(page.post("-a_" + kept + "-editAttachment:click").body.contains("value=\\\"kept\\\""));
  }

  static byte[] png(int size) throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
    return png.toByteArray();
  }

  @Test
  public void showsTheImagesInThePopupAndOnTheirPage() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "With screenshots", UserImpl.findRoot()));
    String path = "/issue/" + inTransaction(() -> TestData.id(issue));
    Browser browser = new Browser().login("root", ROOT_PASSWORD);
    Page page = browser.open(path);
    page.upload(uploadUrl(page) + "new", "before.png", "image/png", png(4));
    page.upload(uploadUrl(page) + "new", "after.png", "image/png", png(5));
    page = browser.open(path);

    String answer = page.post("-IssueAttachment:methodCall_showPopup").body;
    Assert.assertTrue(answer, answer.contains("before.png") && answer.contains("after.png") && answer.contains("attachedFilesPopup"));

    // "show all images" of the panel: the page of the issue's images
    Matcher images = Pattern.compile("href=\"(/issueImageAttachments\\?issue=[^\"]+)\"").matcher(page.html);
    Assert.assertTrue(images.find());
    Answer gallery = browser.get(images.group(1).replace("&amp;", "&"));
    Assert.assertEquals(gallery.body, 200, gallery.status);
    Matcher image = Pattern.compile("<img src=\"([^\"]+)\" alt=\"before.png\"/>").matcher(gallery.body);
    Assert.assertTrue(gallery.body, image.find() && gallery.body.contains("alt=\"after.png\""));
    Answer file = browser.get(image.group(1));
    Assert.assertEquals(200, file.status);
    Assert.assertEquals("image/png", file.header("Content-Type"));
  }
}
