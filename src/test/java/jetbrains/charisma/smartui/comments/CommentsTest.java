package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.Test;

public class CommentsTest extends RunningProgram {
  static Iterable<Entity> comments(Entity issue) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue);
  }

  static Entity draft(Entity issue) {
    Entity root = UserImpl.findRoot();
    return ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).getCommentDraft(issue, false, root);
  }

  static String groupName(Entity comment) {
    return PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.getToMany(comment, "permittedGroup")), "name", String.class, null);
  }

  static Page open(Entity issue) throws Exception {
    return new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issue)));
  }

  static String input(String event) {
    return event.substring(0, event.indexOf(':'));
  }

  @Test
  public void previewsRestrictsAddsAndReplies() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "To comment", UserImpl.findRoot()));
    Page page = open(issue);

    String textarea = page.event("-Comments-ac-commentTextarea:valuechange");
    String answer = page.post(textarea, input(textarea), "Looks *fine*").body;
    Assert.assertTrue(answer, answer.contains("Webr.cmd.replace(\"id_SmartUI-I-Comments-ac-acp-commentPreview\"") && answer.contains("Looks \\x3Cstrong>fine\\x3C/strong>"));

    // visible to a group chosen in the combo of the comment's settings
    String combo = page.event("-Comments-ac-cs-permittedGroup:Load");
    Matcher newUsers = Pattern.compile("\\{text: \"New Users\", id: \"([^\"]+)\"\\}").matcher(page.post(combo, "prefix", "New").body);
    Assert.assertTrue(newUsers.find());
    page.post("-Comments-ac-cs-permittedGroup:change", input(combo), newUsers.group(1));
    Assert.assertEquals("New Users", inTransaction(() -> groupName(draft(issue))));

    answer = page.post("-Comments-ac:methodCall_save", "__param__text", "Looks *fine*", "__param__usesMarkdown", "false").body;
    Entity comment = inTransaction(() -> QueryOperations.getFirst(comments(issue)));
    Assert.assertEquals("Looks *fine*", inTransaction(() -> ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).getText(comment)));
    Assert.assertEquals("New Users", inTransaction(() -> groupName(comment)));
    Assert.assertTrue(answer, answer.contains("Webr.cmd.replace(\"id_SmartUI-I-Comments-issueCommentsDiv_") && answer.contains("Looks \\x3Cstrong>fine\\x3C/strong>"));
    Assert.assertTrue(answer, answer.contains("cr.findGlobal(\"SmartUI-I-Comments-ac-commentTextarea\", []).value = \"\";"));

    // the reply is visible to the same group as the comment
    Assert.assertNull(inTransaction(() -> groupName(draft(issue))));
    answer = page.post(":methodCall_reply", "__param__repliedOnComment", inTransaction(() -> comment.toIdString())).body;
    Assert.assertTrue(answer, answer.contains("commonController.getCommentList().reply(\"root\");"));
    Assert.assertEquals("New Users", inTransaction(() -> groupName(draft(issue))));
  }

  @Test
  public void attachesFilesToTheDraftAndPostsThemWithTheComment() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Comment with a file", UserImpl.findRoot()));
    Page page = open(issue);

    // no draft yet: the form asks the server for one, and the files go to it
    String answer = page.post("-Comments-ac:methodCall_draftGetter").body;
    Matcher doAttach = Pattern.compile("\\.doAttach\\(\"([^\"]+)\"\\)").matcher(answer);
    Assert.assertTrue(answer, doAttach.find());
    Entity draft = inTransaction(() -> draft(issue));
    Assert.assertEquals(inTransaction(() -> draft.toIdString()), doAttach.group(1));

    Answer upload = page.upload("/rest/issueInternal/" + inTransaction(() -> TestData.id(issue)) + "/attachment/" + doAttach.group(1), "log.txt", "text/plain", "trace".getBytes(StandardCharsets.UTF_8));
    Assert.assertEquals(upload.body, 200, upload.status);
    Assert.assertEquals(1, (int) inTransaction(() -> QueryOperations.getSize(AssociationSemantics.getToMany(draft, "attachments"))));
    Assert.assertTrue(inTransaction(() -> QueryOperations.isEmpty(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))));
    answer = page.post("-Comments-ac:methodCall_onUpload").body;
    Assert.assertTrue(answer, answer.contains("log.txt&nbsp;"));

    page.post("-Comments-ac:methodCall_save", "__param__text", "See the log", "__param__usesMarkdown", "false");
    Entity comment = inTransaction(() -> QueryOperations.getFirst(comments(issue)));
    Entity attachment = inTransaction(() -> QueryOperations.getFirst(AssociationSemantics.getToMany(comment, "attachments")));
    Assert.assertEquals("log.txt", inTransaction(() -> PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
    Assert.assertEquals(attachment, inTransaction(() -> QueryOperations.getFirst(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue))));
  }

  @Test
  public void editsAComment() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Comment to edit", UserImpl.findRoot()));
    Page page = open(issue);
    page.post("-Comments-ac:methodCall_save", "__param__text", "Frist", "__param__usesMarkdown", "false");
    Entity comment = inTransaction(() -> QueryOperations.getFirst(comments(issue)));

    String answer = page.post("-ctrl-editCommentLink:click").body;
    Assert.assertTrue(answer, answer.contains(">Frist\\x3C/textarea>"));
    String edit = page.event("-textEditArea:valuechange");
    String markdown = page.event("-ecc-markdownToggle:click");
    answer = page.post("-ecc:methodCall_submit", input(edit), "First", input(markdown), "false").body;
    Assert.assertEquals("First", inTransaction(() -> ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "BaseComment")).getText(comment)));
    Assert.assertTrue(answer, answer.contains("\\x3Cp>First\\x3C/p>") && !answer.contains("textarea"));
  }

  @Test
  public void deletesRestoresAndPurgesAComment() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Comment to delete", UserImpl.findRoot()));
    Page page = open(issue);
    page.post("-Comments-ac:methodCall_save", "__param__text", "Oops", "__param__usesMarkdown", "false");
    Entity comment = inTransaction(() -> QueryOperations.getFirst(comments(issue)));
    String path = input(page.event(":methodCall_delete"));

    String answer = page.post(path + ":methodCall_delete").body;
    Assert.assertTrue(inTransaction(() -> PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, null)));
    Assert.assertEquals(0, (int) inTransaction(() -> PrimitiveAssociationSemantics.get(issue, "commentsCount", Integer.class, null)));
    Assert.assertTrue(answer, answer.contains("class=\\\"comment_deleted\\\"") && answer.contains("cn=\\\"SmartUI-I-Comments-c-t-cc-restoreCommentLink\\\""));

    answer = page.post("-restoreCommentLink:click").body;
    Assert.assertFalse(inTransaction(() -> PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, null)));
    Assert.assertTrue(answer, answer.contains("Oops") && !answer.contains("comment_deleted"));

    page.post(path + ":methodCall_delete");
    answer = page.post(path + ":methodCall_deletePermanently").body;
    Assert.assertTrue(inTransaction(() -> EntityOperations.isRemoved(comment)));
    Assert.assertTrue(answer, !answer.contains("Oops"));
  }

  @Test
  public void loadsMoreComments() throws Exception {
    Entity issue = inTransaction(() -> {
      Entity created = TestData.issue(TestData.project(), "Much discussed", UserImpl.findRoot());
      for (int i = 0; i < 101; i++) {
        Entity draft = ((UserImpl) DnqUtils.getPersistentClassInstance(UserImpl.findRoot(), "User")).getCommentDraft(created, UserImpl.findRoot());
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(draft, "text", "Remark " + i + ".");
        PrimitiveAssociationSemantics.set(draft, "created", (long) i, Long.class);
        Entity comment = ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(draft, "DraftComment")).report(draft);
        PrimitiveAssociationSemantics.set(comment, "created", (long) i, Long.class);
      }
      return created;
    });
    Page page = open(issue);
    Assert.assertTrue(page.html.contains("Remark 1.") && !page.html.contains("Remark 0."));

    String answer = page.post("-Comments-loadMore:click").body;
    Assert.assertTrue(answer, answer.contains("Remark 0.") && answer.contains("Remark 100."));
  }

  @Test
  public void anEmptyCommentIsNotPosted() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Silence", UserImpl.findRoot()));
    Page page = open(issue);
    page.post("-Comments-ac:methodCall_save", "__param__text", "", "__param__usesMarkdown", "false");
    Assert.assertTrue(inTransaction(() -> QueryOperations.isEmpty(comments(issue))));
  }
}
