/*
 * Tests the comment form of an issue page in a browser driven through Window, checking both what
 * the page shows and what the store holds. The static helpers read the store: an issue's comments,
 * root's comment draft for the issue, the name of the first permitted group, and a comment's text.
 * Each test creates its issue in a transaction, opens it as root, acts through CSS selectors, and
 * asserts on the entities afterwards. What the form sets before posting, a group or files, is
 * checked on root's draft and then on the comment it becomes.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.nio.charset.StandardCharsets;
import java.util.List;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.htmlunit.html.HtmlTextArea;
import org.junit.Assert;
import org.junit.Test;

public class CommentsTest extends RunningProgram {
  static Iterable<Entity> comments(Entity issue) {
    // Lists an issue's comments through the IssueImpl persistent class; callers run it inside
    // inTransaction.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue);
  }

  static Entity draft(Entity issue) {
    Entity root = UserImpl.findRoot();
    // Returns root's comment draft for the issue, the entity the form fills before posting, so
    // tests check a chosen group or uploaded files here.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).getCommentDraft(issue, false, root);
  }

  static String groupName(Entity comment) {
    // Gives the name of the first group in the permittedGroup link; an entity restricted to one
    // group yields that group's name.
    return PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.getToMany(comment, "permittedGroup")), "name", String.class, null);
  }

  static String text(Entity comment) {
    // Opens its own transaction, so callers use it outside inTransaction, unlike the other
    // helpers.
    return inTransaction(() -> ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).getText(comment));
  }

  static Window open(Entity issue) throws Exception {
    // Logs in as root and opens the issue's page by its id; the caller's try block closes the
    // Window.
    Window window = new Window().login("root", ROOT_PASSWORD);
    window.open("/issue/" + inTransaction(() -> TestData.id(issue)));
    return window;
  }

  static String textarea(Window window) {
    // Current text of the new-comment textarea, used to check that it is emptied after posting and
    // filled in on reply.
    return ((HtmlTextArea) window.find("#id_SmartUI-Issue-Comments-ac-commentTextarea")).getText();
  }

  @Test
  public void previewsRestrictsAddsAndReplies() throws Exception {
    Entity author = inTransaction(() -> TestData.user());
    Entity issue = inTransaction(() -> {
      Entity created = TestData.issue(TestData.project(), "To comment", UserImpl.findRoot());
      Entity question = TestData.comment(created, author, "Is it fine?");
      ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(question, "IssueComment")).setPermitted(List.of(UserGroupImpl.findUserGroup("New Users")), List.of(), question);
      return created;
    });
    try (Window window = open(issue)) {
      window.type("#id_SmartUI-Issue-Comments-ac-commentTextarea", "Looks *fine*");
      // visible to a group chosen in the combo of the comment's settings; leaving the text shows its preview
      window.click("#id_SmartUI-Issue-Comments-ac-cs-permittedGroupAnchor");
      // The preview renders markup: the asterisks in "Looks *fine*" become a strong element.
      Assert.assertTrue(window.find("#id_SmartUI-Issue-Comments-ac-acp-commentPreview").asXml().contains("<strong>"));
      window.type("#id_SmartUI-Issue-Comments-ac-cs-permittedGroup .combobox-filter", "New");
      window.click("#id_SmartUI-Issue-Comments-ac-cs-permittedGroup li.combobox-item");
      // Choosing the group in the filtered combo is stored on the draft at once, before anything
      // is posted.
      Assert.assertEquals("New Users", inTransaction(() -> groupName(draft(issue))));

      window.click("#id_SmartUI-Issue-Comments-ac-addComment");
      // The new comment comes after the question made in setup, so it is the last one.
      Entity comment = inTransaction(() -> QueryOperations.getLast(comments(issue)));
      Assert.assertEquals("Looks *fine*", text(comment));
      Assert.assertEquals("New Users", inTransaction(() -> groupName(comment)));
      Assert.assertTrue(window.find(".comment-list").asXml().contains("<strong>"));
      Assert.assertEquals("", textarea(window));

      // the reply names the author and is visible to the same group as the comment
      Assert.assertNull(inTransaction(() -> groupName(draft(issue))));
      window.click(".comment-reply");
      // The reply fills the textarea with "@", the author's login and a space.
      Assert.assertEquals("@" + inTransaction(() -> PrimitiveAssociationSemantics.get(author, "login", String.class, null)) + " ", textarea(window));
      Assert.assertEquals("New Users", inTransaction(() -> groupName(draft(issue))));
    }
  }

  @Test
  public void attachesFilesToTheDraftAndPostsThemWithTheComment() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Comment with a file", UserImpl.findRoot()));
    try (Window window = open(issue)) {
      // no draft yet: the form asks the server for one, and the file goes to it
      window.click("#id_SmartUI-Issue-Comments-ac-uploadFile");
      // The chosen file is five bytes named log.txt.
      window.chooseFile("log.txt", "trace".getBytes(StandardCharsets.UTF_8));
      Entity draft = inTransaction(() -> draft(issue));
      // The file belongs to the draft only: the draft has one attachment while the issue has none
      // until the comment is posted.
      Assert.assertEquals(1, (int) inTransaction(() -> QueryOperations.getSize(AssociationSemantics.getToMany(draft, "attachments"))));
      Assert.assertTrue(inTransaction(() -> QueryOperations.isEmpty(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))));
      Assert.assertTrue(window.find("[id^=id_SmartUI-Issue-Comments-ac-ap-attachmentsPanel]").asNormalizedText().contains("log.txt"));

      // an image pasted into the text goes to the draft too, and its name into the text (HtmlUnit's paste events
      // carry no clipboard: the page gets one as the browser gives it)
      window.page.executeJavaScript("var paste = new Event('paste', {bubbles: true}); var clipboard = new DataTransfer();"
          + "clipboard.items.add(new File(['png'], 'shot.png', {type: 'image/png'})); Object.defineProperty(paste, 'clipboardData', {value: clipboard});"
          + "document.getElementById('id_SmartUI-Issue-Comments-ac-commentTextarea').dispatchEvent(paste);");
      // Waits for the page to finish the upload and update started by the paste before the
      // textarea is read.
      window.settle();
      // Nothing was typed before the paste, so the textarea holds only the image name between
      // exclamation marks.
      Assert.assertEquals("!shot.png!", textarea(window));
      Assert.assertTrue(window.find("[id^=id_SmartUI-Issue-Comments-ac-ap-attachmentsPanel]").asNormalizedText().contains("shot.png"));

      // The typed text is appended after the inserted name, which gives "!shot.png! See the log".
      window.type("#id_SmartUI-Issue-Comments-ac-commentTextarea", " See the log");
      window.click("#id_SmartUI-Issue-Comments-ac-addComment");
      // The issue has only this comment, so the first one is it.
      Entity comment = inTransaction(() -> QueryOperations.getFirst(comments(issue)));
      Assert.assertEquals("!shot.png! See the log", text(comment));
      // Both files, the chosen log and the pasted image, go with the comment and also become the
      // issue's attachments: two on each side.
      Assert.assertEquals(2, (int) inTransaction(() -> QueryOperations.getSize(AssociationSemantics.getToMany(comment, "attachments"))));
      Assert.assertEquals(2, (int) inTransaction(() -> QueryOperations.getSize(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))));
    }
  }

  @Test
  public void editsAComment() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Comment to edit", UserImpl.findRoot()));
    // The stored text "Frist" is what Cancel must leave alone and what the submitted edit
    // replaces.
    Entity comment = inTransaction(() -> TestData.comment(issue, UserImpl.findRoot(), "Frist"));
    try (Window window = open(issue)) {
      // the preview follows the text; Cancel keeps the comment as it was
      window.click("[id$=-ctrl-editCommentLink]");
      HtmlTextArea edit = (HtmlTextArea) window.find("textarea[cn$=-textEditArea]");
      Assert.assertEquals("Frist", edit.getText());
      // Clearing first makes the typed text replace the old text instead of being added to it.
      edit.setText("");
      window.type("textarea[cn$=-textEditArea]", "*First*");
      // Leaving the textarea brings the preview; settle waits for it before the preview is read.
      edit.blur();
      window.settle();
      Assert.assertTrue(window.find("[id$=-ecc-cp-commentPreview]").asXml().contains("<strong>"));
      window.click("[id$=-ecc-cancelButton]");
      Assert.assertEquals("Frist", text(comment));
      Assert.assertTrue(window.find(".comment-list").asNormalizedText().contains("Frist"));

      window.click("[id$=-ctrl-editCommentLink]");
      ((HtmlTextArea) window.find("textarea[cn$=-textEditArea]")).setText("");
      window.type("textarea[cn$=-textEditArea]", "*First*");
      window.click("[id$=-ecc-submitButton]");
      Assert.assertEquals("*First*", text(comment));
      Assert.assertTrue(window.find(".comment-list").asXml().contains("<strong>") && window.page.querySelector("textarea[cn$=-textEditArea]") == null);
    }
  }

  @Test
  public void deletesRestoresAndPurgesAComment() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Comment to delete", UserImpl.findRoot()));
    Entity comment = inTransaction(() -> TestData.comment(issue, UserImpl.findRoot(), "Oops"));
    try (Window window = open(issue)) {
      // Deleting only flags the comment as deleted, and the issue's commentsCount drops from 1 to
      // 0.
      window.click("[id$=-ctrl-deleteComment]");
      Assert.assertTrue(inTransaction(() -> PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, null)));
      Assert.assertEquals(0, (int) inTransaction(() -> PrimitiveAssociationSemantics.get(issue, "commentsCount", Integer.class, null)));

      window.click("[id*=-restoreCommentLink]");
      Assert.assertFalse(inTransaction(() -> PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, null)));
      // After the restore, no element with the deleted styling remains and the text is shown
      // again.
      Assert.assertTrue(window.page.querySelector(".comment_deleted") == null && window.text().contains("Oops"));

      window.click("[id$=-ctrl-deleteComment]");
      // A second delete followed by the permanent delete link removes the entity from the store,
      // and its text leaves the page.
      window.click("[id*=-permanentCommentDelete]");
      Assert.assertTrue(inTransaction(() -> EntityOperations.isRemoved(comment)));
      Assert.assertFalse(window.text().contains("Oops"));
    }
  }

  @Test
  public void loadsMoreComments() throws Exception {
    Entity issue = inTransaction(() -> {
      Entity created = TestData.issue(TestData.project(), "Much discussed", UserImpl.findRoot());
      // Makes 101 comments by filling a draft and reporting it, with created set to i on both
      // draft and comment, so the comments are ordered 0 to 100.
      for (int i = 0; i < 101; i++) {
        Entity draft = ((UserImpl) DnqUtils.getPersistentClassInstance(UserImpl.findRoot(), "User")).getCommentDraft(created, UserImpl.findRoot());
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(draft, "text", "Remark " + i + ".");
        PrimitiveAssociationSemantics.set(draft, "created", (long) i, Long.class);
        Entity comment = ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(draft, "DraftComment")).report(draft);
        PrimitiveAssociationSemantics.set(comment, "created", (long) i, Long.class);
      }
      return created;
    });
    try (Window window = open(issue)) {
      // The page at first shows Remark 1 but not the oldest, Remark 0, so not all 101 are loaded;
      // loadMore brings Remark 0 in beside Remark 100.
      Assert.assertTrue(window.text().contains("Remark 1.") && !window.text().contains("Remark 0."));
      window.click("#id_SmartUI-Issue-Comments-loadMore");
      Assert.assertTrue(window.text().contains("Remark 0.") && window.text().contains("Remark 100."));
    }
  }

  @Test
  public void anEmptyCommentIsNotPosted() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Silence", UserImpl.findRoot()));
    try (Window window = open(issue)) {
      // Clicking add while the textarea is empty creates no comment.
      window.click("#id_SmartUI-Issue-Comments-ac-addComment");
      Assert.assertTrue(inTransaction(() -> QueryOperations.isEmpty(comments(issue))));
    }
  }
}
