/*
 * Drives attachment uploads against a running server through a logged-in browser page, then checks
 * what was stored inside store transactions. Entities are made in inTransaction blocks before the
 * page opens, and their ids are read in further transactions whenever a URL is built, so every
 * store read stays inside a transaction. The tests cover three cases: an upload aimed at another
 * issue's comment draft, the per-author visibility of an upload flagged secure, and a file over
 * the size limit. The size-limit test lowers the limit and restores it in a finally block.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.nio.charset.StandardCharsets;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueAttachmentSecurityService;
import jetbrains.youtrack.core.security.Operation;

import org.junit.Assert;
import org.junit.Test;

public class IssueAttachmentResourceTest extends RunningProgram {
  @Test
  public void aFileForTheCommentOfAnotherIssueIsRefused() throws Exception {
    // Both issues share one project and the root reporter, so the draft's owning issue is the only
    // thing that differs between them.
    Entity[] issues = inTransaction(() -> {
      Entity project = TestData.project();
      return new Entity[]{TestData.issue(project, "Mine", UserImpl.findRoot()), TestData.issue(project, "Other", UserImpl.findRoot())};
    });
    // The draft is root's comment draft for the second issue, so it is a real draft entity that
    // belongs to an issue other than the one named in the upload URL.
    Entity otherDraft = inTransaction(() -> ((UserImpl) DnqUtils.getPersistentClassInstance(UserImpl.findRoot(), "User")).getCommentDraft(issues[1], UserImpl.findRoot()));
    // Opening the first issue's page after login yields the Page whose session carries root's
    // upload.
    Page page = new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issues[0])));

    // The URL names the first issue but puts the other issue's draft id, read with toIdString in a
    // transaction, in the attachment slot.
    Answer upload = page.upload("/rest/issueInternal/" + inTransaction(() -> TestData.id(issues[0])) + "/attachment/" + inTransaction(() -> otherDraft.toIdString()), "x.txt", "text/plain", "x".getBytes(StandardCharsets.UTF_8));
    Assert.assertEquals(400, upload.status);
    // Both sides are checked in one transaction: neither the issue nor the draft may have gained
    // an attachment, which also catches a partial save on either.
    Assert.assertTrue(inTransaction(() -> QueryOperations.isEmpty(AssociationSemantics.getToMany(issues[0], "attachments")) && QueryOperations.isEmpty(AssociationSemantics.getToMany(otherDraft, "attachments"))));
  }

  /**
   * Turns an id string returned by the upload endpoint back into an Entity through the converter
   * registered for Entity; callers run it inside a transaction.
   */
  static Entity attachment(String id) {
    return (Entity) TypeConvertManager.getInstance().fromString(id, Entity.class.getName());
  }

  @Test
  public void aSecureFileIsSeenOnlyByItsAuthor() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Private file", UserImpl.findRoot()));
    Entity other = inTransaction(() -> TestData.user());
    Page page = new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issue)));

    // The same URL is used twice; the first upload carries no secure flag, and its response body
    // is kept as the new attachment's id.
    String url = "/rest/issueInternal/" + inTransaction(() -> TestData.id(issue)) + "/attachment/new";
    String open = page.upload(url, "readme.txt", "text/plain", "r".getBytes(StandardCharsets.UTF_8)).body;
    // Adding secure=true marks the second upload; on failure the status assertion prints the body.
    Answer upload = page.upload(url + "?secure=true", "key.txt", "text/plain", "k".getBytes(StandardCharsets.UTF_8));
    Assert.assertEquals(upload.body, 200, upload.status);
    // The security service is taken from the service locator and asked directly rather than over
    // HTTP.
    IssueAttachmentSecurityService security = (IssueAttachmentSecurityService) ServiceLocator.getBean("issueAttachmentSecurityService");
    // The plain attachment is readable by the freshly created user, while the secure one is
    // readable by root, its uploader, but not by that user.
    Assert.assertTrue(inTransaction(() -> security.checkAccess(attachment(open), Operation.READ, other)));
    Assert.assertTrue(inTransaction(() -> security.checkAccess(attachment(upload.body), Operation.READ, UserImpl.findRoot())));
    Assert.assertFalse(inTransaction(() -> security.checkAccess(attachment(upload.body), Operation.READ, other)));
  }

  @Test
  public void aFileOverTheSizeLimitIsRefused() throws Exception {
    Entity issue = inTransaction(() -> TestData.issue(TestData.project(), "Big file", UserImpl.findRoot()));
    // The settings entity is a shared bean, so the change below affects every upload on the server
    // until it is restored.
    Entity settings = (Entity) ServiceLocator.getBean("applicationMetaData");
    // The current limit is read first so that the finally block can put it back.
    long limit = inTransaction(() -> PrimitiveAssociationSemantics.get(settings, "maxUploadFileSize", Long.class, null));
    inTransaction(() -> {
      // A limit of 10 is exceeded by the upload body below, since "twenty bytes of text" is 20
      // ASCII characters, hence 20 bytes.
      PrimitiveAssociationSemantics.set(settings, "maxUploadFileSize", 10L, Long.class);
      return null;
    });
    try {
      Page page = new Browser().login("root", ROOT_PASSWORD).open("/issue/" + inTransaction(() -> TestData.id(issue)));
      Answer upload = page.upload("/rest/issueInternal/" + inTransaction(() -> TestData.id(issue)) + "/attachment/new", "big.txt", "text/plain", "twenty bytes of text".getBytes(StandardCharsets.UTF_8));
      // Rejection is 400, and the issue must still have no attachments.
      Assert.assertEquals(upload.body, 400, upload.status);
      Assert.assertTrue(inTransaction(() -> QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "attachments"))));
    } finally {
      // Restores the saved limit even when an assertion fails, so later tests see the original
      // setting.
      inTransaction(() -> {
        PrimitiveAssociationSemantics.set(settings, "maxUploadFileSize", limit, Long.class);
        return null;
      });
    }
  }
}
