/*
 * Drives invalid data through REST admin calls and through direct transactions, then checks both
 * the refusal message and that the refused change left nothing behind. REST cases read the
 * Answer's status and body, then request the entity again to see it absent. Direct cases go
 * through refused, which returns the ConstraintsValidationException message. All tests share the
 * running program's database, so names are made unique or counts are compared before and after.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.RestProgram;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Security;

import org.junit.Assert;
import org.junit.Test;

/**
 * The persistent classes' checks at flush (before-flush triggers, required properties, links to removed
 * entities) refuse the data with their message, and nothing of the refused transaction stays.
 */
public class BeforeFlushTriggersTest extends RestProgram {
  // the message of the refused flush of the code's transaction
  private static String refused(_FunctionTypes._return_P0_E0<Object> code) {
    // Only a ConstraintsValidationException counts as a refusal; any other exception propagates
    // and the test ends in an error.
    try {
      inTransaction(code);
    } catch (ConstraintsValidationException e) {
      return e.getMessage();
    }
    // Reached only when the transaction committed, which makes the test fail.
    throw new AssertionError("The flush was not refused");
  }

  @Test
  public void aProjectWithABadShortNameIsRefusedAndNothingOfItStays() throws Exception {
    Browser root = root();
    // Counting ProjectCustomField entities before the bad PUT lets an equal count afterwards show
    // that the refused project left none of its fields.
    int fields = inTransaction(() -> QueryOperations.getSize(QueryOperations.queryGetAll("ProjectCustomField")));
    // The dot in Bad.Id is outside latin letters, digits and underscores, which is what the
    // message at the next lines reports.
    Answer bad = put(root, "/rest/admin/project/Bad.Id?" + Browser.encode("projectName", "Bad", "projectLeadLogin", "root"));
    Assert.assertEquals(400, bad.status);
    Assert.assertEquals("Project ID Bad.Id can contain only latin letters digits and underscores", bad.body);
    // The 404 shows no project was stored under that id.
    Assert.assertEquals(404, root.get("/rest/admin/project/Bad.Id").status);
    Assert.assertEquals(fields, (int) inTransaction(() -> QueryOperations.getSize(QueryOperations.queryGetAll("ProjectCustomField"))));

    // another project's short name in another letter case
    String id = newProject("root");
    // The id from newProject starts with an upper-case P, so its lower-case form is a different
    // string that must still be refused as the same short name.
    Answer twice = put(root, "/rest/admin/project/" + id.toLowerCase() + "?" + Browser.encode("projectName", "Again", "projectLeadLogin", "root"));
    Assert.assertEquals(400, twice.status);
    Assert.assertEquals("Project with ID " + id.toLowerCase() + " already exists", twice.body);
    // The 404 shows that no second project was stored under the lower-case id.
    Assert.assertEquals(404, root.get("/rest/admin/project/" + id.toLowerCase()).status);
  }

  @Test
  public void anIssueWithoutSummaryIsRefusedWithEverythingOfItsTransaction() {
    String key = TestData.unique("NOSUM");
    // The project and the summary-less issue are made in one transaction, so the refusal must roll
    // back the project too; the next assertion finds no project with that key.
    String message = refused(() -> TestData.issue(TestData.project(key), null, UserImpl.findRoot()));
    Assert.assertEquals("Property summary is required", message);
    Assert.assertNull(inTransaction(() -> ProjectImpl.findProject(key)));
  }

  @Test
  public void aUserWhoseIssuesAndCommentsRemainIsNotDeleted() {
    // The user reports an issue and comments on it, which gives the three references the refusal
    // message names together with the issue id.
    final Entity[] made = inTransaction(() -> {
      Entity user = TestData.user();
      Entity issue = TestData.issue(TestData.project(), "Reported by the leaving one", user);
      TestData.comment(issue, user, "And commented");
      return new Entity[]{user, issue};
    });
    // The issue id is read in its own transaction, because the entity was made in an earlier,
    // finished one.
    String id = inTransaction(() -> TestData.id(made[1]));
    String message = refused(() -> {
      EntityOperations.remove(made[0]);
      return null;
    });
    Assert.assertTrue(message, message.contains("reporter of " + id));
    Assert.assertTrue(message, message.contains("user who has updated " + id));
    Assert.assertTrue(message, message.contains("comment author in " + id));
    // The user is still present, so the remove was rolled back together with the refused flush.
    Assert.assertFalse(inTransaction(() -> EntityOperations.isRemoved(made[0])));
  }

  @Test
  public void aLoginMustBeValidAndTheGuestsStaysAsItIs() throws Exception {
    // A login with a space is refused with 400, and findUser then returning null shows nothing was
    // stored.
    Answer bad = root().post("/rest/admin/user?" + Browser.encode("login", "two words", "email", "two@example.com"));
    Assert.assertEquals(400, bad.status);
    Assert.assertEquals("two words is not a valid user login", bad.body);
    Assert.assertNull(inTransaction(() -> UserImpl.findUser("two words")));

    // Renaming the guest is refused at flush. Reading its login afterwards in a new transaction
    // still gives guest.
    final Entity guest = inTransaction(() -> ((Security) ServiceLocator.getBean("security")).getGuest());
    Assert.assertEquals("The operation is prohibited for guest", refused(() -> {
      PrimitiveAssociationSemantics.set(guest, "login", "visitor", String.class);
      return null;
    }));
    Assert.assertEquals("guest", inTransaction(() -> PrimitiveAssociationSemantics.get(guest, "login", String.class, null)));
  }

  @Test
  public void linkTypeNamesAreCheckedAndTheSuppliedTypesKeepTheirNames() throws Exception {
    Browser root = root();
    String name = unique("Blocks");
    // The colon in outwardName is the refused character the message names.
    Answer colon = put(root, "/rest/admin/issueLinkType/" + name + "?" + Browser.encode("outwardName", "blocks: now", "inwardName", "is blocked by", "directed", "true"));
    Assert.assertEquals(400, colon.status);
    Assert.assertEquals("Outward name should not contain characters :", colon.body);
    // The two names differ only in letter case, and the refusal shows they count as the same for a
    // directed type.
    Answer same = put(root, "/rest/admin/issueLinkType/" + name + "?" + Browser.encode("outwardName", "waits for " + name, "inwardName", "Waits For " + name, "directed", "true"));
    Assert.assertEquals(400, same.status);
    Assert.assertEquals("inward and outward names should be different for directed links", same.body);
    // Neither refused PUT left a link type with this name.
    Assert.assertEquals(404, root.get("/rest/admin/issueLinkType/" + name).status);

    // Duplicate exists, as the 200 below shows. Renaming it is refused, so it keeps its name and
    // the new name stays unknown (404).
    Answer rename = root.post("/rest/admin/issueLinkType/Duplicate?newName=" + name);
    Assert.assertEquals(400, rename.status);
    Assert.assertEquals("Can't rename or change direction type of Duplicate", rename.body);
    Assert.assertEquals(200, root.get("/rest/admin/issueLinkType/Duplicate").status);
    Assert.assertEquals(404, root.get("/rest/admin/issueLinkType/" + name).status);
  }
}
