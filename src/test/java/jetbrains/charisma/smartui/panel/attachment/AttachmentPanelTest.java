/*
 * Tests the attachment panel of an issue page. open logs root in and opens the issue; attach
 * clicks the panel's attach control and hands the file to the window's file chooser. The other
 * helpers read the stored attachments and their names, and tell whether an element is hidden by
 * its inline style. Each test creates its issue in a transaction, works through the page, and then
 * checks the store through inTransaction.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import javax.imageio.ImageIO;

import org.htmlunit.html.HtmlInput;
import org.junit.Assert;
import org.junit.Test;

public class AttachmentPanelTest extends RunningProgram {
  /**
   * Returns the window still open; the caller owns it and closes it, here through
   * try-with-resources.
   */
  static Window open(Entity issue) throws Exception {
    Window window = new Window().login("root", ROOT_PASSWORD);
    window.open("/issue/" + inTransaction(() -> TestData.id(issue)));
    return window;
  }

  // the file chosen after a click on the issue's "Attach file" of its attachment panel
  static void attach(Window window, String name, byte[] content) throws Exception {
    // The prefix match [id^=...] finds the panel whatever suffix follows in its id, and chooseFile
    // comes after the click because the file goes to the chooser that click opens.
    window.click("[id^=id_SmartUI-Issue-AttachmentPanel-attachmentsPanel] .yt-attach");
    window.chooseFile(name, content);
  }

  static Iterable<Entity> attachments(Entity issue) {
    // Lists the attachments through the Issue persistent class instance; callers wrap it in
    // inTransaction.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue);
  }

  static boolean hidden(Window window, String selector) {
    // Spaces are removed before the check, so both "display: none" and "display:none" count as
    // hidden.
    return window.find(selector).getAttribute("style").replace(" ", "").contains("display:none");
  }

  static String name(Entity attachment) {
    return inTransaction(() -> PrimitiveAssociationSemantics.get(attachment, "name", String.class, null));
  }

  @Test
  public void attachesAFileAndShowsItOutlined() throws Exception {
    // Root reports the issue and is also the user who uploads the file below.
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "With a file", UserImpl.findRoot()));
    try (Window window = open(issue)) {
      attach(window, "notes.txt", "some notes".getBytes(StandardCharsets.UTF_8));
      // The issue has this one attachment only, so the first one is the uploaded file.
      Entity attachment = inTransaction(() -> QueryOperations.getFirst(attachments(issue)));
      Assert.assertEquals("notes.txt", name(attachment));
      Assert.assertEquals("some notes", inTransaction(() -> PrimitiveAssociationSemantics.getBlobAsString(attachment, "content")));
      // The uploader, root, is recorded as the attachment's author.
      Assert.assertEquals(UserImpl.findRoot(), inTransaction(() -> AssociationSemantics.getToOne(attachment, "author")));
      // the page's subscriber of uploads refreshes the panel, the new file outlined
      Assert.assertTrue(window.find("[id^=id_SmartUI-Issue-AttachmentPanel-attachmentsPanel] .attach.outline").asNormalizedText().contains("notes.txt"));
    }
  }

  @Test
  public void renamesRestrictsAndDeletesAnAttachment() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "File to edit", UserImpl.findRoot()));
    try (Window window = open(issue)) {
      attach(window, "draft.txt", "v1".getBytes(StandardCharsets.UTF_8));
      Entity attachment = inTransaction(() -> QueryOperations.getFirst(attachments(issue)));
      // Suffix match on the edit dialog's generated id, reused as the prefix of every selector
      // inside the dialog.
      String dialog = "[id$=-updateAttachmentDlg]";

      // the dialog's × and Cancel close it and keep the file as it was
      window.click(".attach-edit");
      // The dialog shows the name without its extension: "draft.txt" appears as "draft", and
      // saving "final" below stores "final.txt".
      Assert.assertEquals("draft", ((HtmlInput) window.find(dialog + " input[type=text]")).getValue());
      window.click(dialog + " .jt-dialog-close");
      Assert.assertTrue(hidden(window, dialog));
      window.click(".attach-edit");
      window.type(dialog + " input[type=text]", "other");
      window.click(dialog + " [id$=-cancelUpdFile]");
      Assert.assertTrue(hidden(window, dialog));
      // Neither closing path saves the typed "other", so the stored name is still "draft.txt".
      Assert.assertEquals("draft.txt", name(attachment));

      // a name with a slash is refused; a good one is saved with the group chosen in the combo
      window.click(".attach-edit");
      ((HtmlInput) window.find(dialog + " input[type=text]")).setValue("a/b");
      window.click(dialog + " [id$=-updateFile]");
      // The refusal of "a/b" is read from the page text, which also serves as the failure message;
      // the stored name stays "draft.txt".
      Assert.assertTrue(window.text(), window.text().contains("Name can t contain symbols"));
      Assert.assertEquals("draft.txt", name(attachment));
      ((HtmlInput) window.find(dialog + " input[type=text]")).setValue("final");
      // Opens the group combo, filters it by "New" and picks the first item, which the assert
      // below expects to be "New Users".
      window.click(dialog + " .regCC a");
      window.type(dialog + " .combobox-filter", "New");
      window.click(dialog + " li.combobox-item");
      window.click(dialog + " [id$=-updateFile]");
      Assert.assertEquals("final.txt", name(attachment));
      // The chosen group is read back through the attachment's permittedGroup link.
      Assert.assertEquals("New Users", inTransaction(() -> PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.getToMany(attachment, "permittedGroup")), "name", String.class, null)));
      Assert.assertTrue(hidden(window, dialog) && window.text().contains("final.txt"));

      // Delete File of the dialog, then the panel's delete icon of another file
      window.click(".attach-edit");
      window.click(dialog + " [id$=-deleteFile]");
      // After Delete File the issue's attachments link is empty.
      Assert.assertTrue(inTransaction(() -> QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "attachments"))));
      Assert.assertFalse(window.text().contains("final.txt"));
      attach(window, "notes.txt", "v2".getBytes(StandardCharsets.UTF_8));
      // The second file is removed through the panel's own delete icon rather than through the
      // dialog.
      window.click(".attach-delete");
      Assert.assertTrue(inTransaction(() -> QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "attachments"))));
      Assert.assertFalse(window.text().contains("notes.txt"));
    }
  }

  @Test
  public void theEditDialogRemovesOneOfTwoFiles() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Files to remove", UserImpl.findRoot()));
    try (Window window = open(issue)) {
      attach(window, "gone.txt", "x".getBytes(StandardCharsets.UTF_8));
      attach(window, "kept.txt", "y".getBytes(StandardCharsets.UTF_8));
      String dialog = "[id$=-updateAttachmentDlg]";
      window.click(".attach-edit");
      // With two files, the first .attach-edit in the page belongs to "gone.txt", the first file
      // attached.
      Assert.assertEquals("gone", ((HtmlInput) window.find(dialog + " input[type=text]")).getValue());
      window.click(dialog + " [id$=-deleteFile]");
      // Exactly one attachment remains, and it is "kept.txt"; the page must also show no "Internal
      // error".
      Assert.assertEquals(1, (int) inTransaction(() -> QueryOperations.getSize(attachments(issue))));
      Assert.assertEquals("kept.txt", name(inTransaction(() -> QueryOperations.getFirst(attachments(issue)))));
      Assert.assertTrue(window.text(), window.text().contains("kept.txt") && !window.text().contains("gone.txt") && !window.text().contains("Internal error"));
      // the dialog opens for the other file
      window.click(".attach-edit");
      // After the deletion, the first edit control belongs to the remaining file.
      Assert.assertEquals("kept", ((HtmlInput) window.find(dialog + " input[type=text]")).getValue());
    }
  }

  /**
   * Builds in memory a blank size×size PNG, so 4 and 5 give two images of different dimensions.
   */
  static byte[] png(int size) throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
    return png.toByteArray();
  }

  @Test
  public void showsTheImagesInThePopupAndOnTheirPage() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "With screenshots", UserImpl.findRoot()));
    try (Window window = open(issue)) {
      attach(window, "before.png", png(4));
      attach(window, "after.png", png(5));
      // The issue page is reopened after both uploads and before the paper clip is used.
      window.open("/issue/" + inTransaction(() -> TestData.id(issue)));

      // the paper clip shows the issue's files in its popup, and hides them again
      window.click("#id_SmartUI-Issue-IssueAttachment-previewAttachedFiles");
      String popup = window.find("#id_SmartUI-Issue-IssueAttachment-attachedFilesPopup").asXml();
      Assert.assertTrue(popup, popup.contains("before.png") && popup.contains("after.png"));
      // A second click on the same control toggles the popup hidden again.
      window.click("#id_SmartUI-Issue-IssueAttachment-previewAttachedFiles");
      Assert.assertTrue(hidden(window, "#id_SmartUI-Issue-IssueAttachment-attachedFilesPopup"));

      // "show all images" of the panel: the page of the issue's images
      window.click("a[href^='/issueImageAttachments']");
      Assert.assertTrue(window.page.asXml(), window.find("img[alt='before.png']") != null && window.find("img[alt='after.png']") != null);
      // Fetches the image's src, resolved against the page URL, with the same client so root's
      // session applies, and expects status 200 and a PNG content type.
      org.htmlunit.Page file = window.client.getPage(window.page.getFullyQualifiedUrl(window.find("img[alt='before.png']").getAttribute("src")));
      Assert.assertEquals(200, file.getWebResponse().getStatusCode());
      Assert.assertEquals("image/png", file.getWebResponse().getContentType());
    }
  }
}
