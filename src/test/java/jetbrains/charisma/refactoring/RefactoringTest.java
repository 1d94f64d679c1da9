/*
 * Tests the refactoring container's applyAll, using RefactoringRemoveEmptyDraftComments as a
 * probe: an empty draft comment survives while that migration's RefactoringDescriptor record
 * exists, and is removed once the record is gone. It also drives the migrations page in a browser
 * Window. It checks the dump and restore of saved searches, switched on by system properties and
 * written under a temporary user.home. Test mode, properties and user.home are each reset in
 * finally blocks.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Security;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

/**
 * Jobs 65-70: the data migrations run at the start, each once, recorded; a record removed (the migrations page's
 * "re-apply") lets it run again; saved searches are dumped to ~/teamsysdata/sq.tsv and restored from it.
 */
public class RefactoringTest extends RunningProgram {
  /**
   * A migration's record is found by a uid equal to its class name, as records queries it.
   */
  private static final String REMOVE_EMPTY_DRAFTS = RefactoringRemoveEmptyDraftComments.class.getName();

  private static void applyAll() {
    Refactoring.applyAll((PluggedRefactoringContainer) ServiceLocator.getBean("refactorings"));
  }

  /**
   * Matches RefactoringDescriptor entities on their uid property; the tests expect zero or one
   * match.
   */
  private static Iterable<Entity> records(String name) {
    return QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", name));
  }

  @Test
  public void aMigrationIsRecordedOnceAndNotAppliedTwiceUntilItsRecordIsRemoved() {
    // The record already exists when the test starts, so the migration has run before this test.
    Assert.assertEquals(1, (int) inTransaction(() -> QueryOperations.getSize(records(REMOVE_EMPTY_DRAFTS))));
    final Entity draft = emptyDraft();

    applyAll();
    // While the record exists, applyAll must leave the new empty draft alone.
    Assert.assertFalse("applied once only", inTransaction(() -> EntityOperations.isRemoved(draft)));
    Assert.assertEquals(1, (int) inTransaction(() -> QueryOperations.getSize(records(REMOVE_EMPTY_DRAFTS))));

    inTransaction(() -> {
      EntityOperations.remove(QueryOperations.getFirst(records(REMOVE_EMPTY_DRAFTS)));
      return null;
    });
    // Test mode is switched off again in finally, so a failing applyAll cannot leave the program
    // in test mode.
    ConfigurationUtil.setTestMode(true);
    try {
      applyAll();
    } finally {
      ConfigurationUtil.setTestMode(false);
    }
    Assert.assertFalse("no migrations in test mode", inTransaction(() -> EntityOperations.isRemoved(draft)));

    // With test mode off and no record, the migration runs, removes the draft and is recorded
    // again exactly once.
    applyAll();
    Assert.assertTrue("the empty draft is removed", inTransaction(() -> EntityOperations.isRemoved(draft)));
    Assert.assertEquals(1, (int) inTransaction(() -> QueryOperations.getSize(records(REMOVE_EMPTY_DRAFTS))));
  }

  @Test
  public void theMigrationsPageReappliesAMigrationAtTheNextStart() throws Exception {
    // Skips the test when the featureList bean is absent.
    Assume.assumeTrue("the beans of the SmartUI layout are configured", ServiceLocator.getOptionalBean("featureList") != null);
    final Entity draft = emptyDraft();
    // The record's id string is the p0 attribute that targets its own reapply control on the page.
    String record = inTransaction(() -> QueryOperations.getFirst(records(REMOVE_EMPTY_DRAFTS)).toIdString());
    try (Window window = new Window()) {
      // the page sends a visitor to the login page, which goes on to it once root signs in
      window.open("/secretrefactoringpage");
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/login"));
      window.type("#id_Error-Login-login", "root");
      window.type("#id_Error-Login-password", ROOT_PASSWORD);
      window.click("#id_Error-Login-loginButton");
      Assert.assertTrue(window.page.getUrl().toString().endsWith("/secretrefactoringpage"));
      Assert.assertTrue(window.find("#refactoringsUl").asNormalizedText().contains(REMOVE_EMPTY_DRAFTS));

      window.click("[cn$='-reapply'][p0='" + record + "']");
      // Clicking reapply removes the record, so the page stops listing the migration and the count
      // drops to 0.
      Assert.assertFalse(window.find("#refactoringsUl").asNormalizedText().contains(REMOVE_EMPTY_DRAFTS));
      Assert.assertEquals(0, (int) inTransaction(() -> QueryOperations.getSize(records(REMOVE_EMPTY_DRAFTS))));
    }

    // The next applyAll runs the migration again and records it anew.
    applyAll();
    Assert.assertTrue(inTransaction(() -> EntityOperations.isRemoved(draft)));
    Assert.assertEquals(1, (int) inTransaction(() -> QueryOperations.getSize(records(REMOVE_EMPTY_DRAFTS))));
  }

  // an empty draft comment of root's, which the migration RefactoringRemoveEmptyDraftComments removes
  private static Entity emptyDraft() {
    // Makes a project with a fresh short name and an issue reported by root, then gets or creates
    // root's draft comment on it, which has no text yet.
    return inTransaction(() -> {
      Security security = (Security) ServiceLocator.getBean("security");
      String shortName = "D" + System.nanoTime();
      Entity issue = IssueImpl.constructor(ProjectImpl.constructor(shortName, shortName), "drafted", security.getRoot());
      return DraftCommentImpl.getOrCreate(security.getRoot(), issue);
    });
  }

  @Test
  public void savedSearchesAreDumpedToTheirFileAndRestoredFromIt() throws Exception {
    String home = System.getProperty("user.home");
    // A fresh temporary directory serves as user.home, so mkdir of teamsysdata must succeed and
    // the real home's files stay untouched.
    File dir = Files.createTempDirectory("home").toFile();
    File file = new File(new File(dir, "teamsysdata"), "sq.tsv");
    Assert.assertTrue(file.getParentFile().mkdir());
    final String name = "dumped" + System.nanoTime();
    final Entity[] queries = inTransaction(() -> new Entity[]{SavedQueryImpl.constructor(name, "#Unresolved"), SavedQueryImpl.constructor(name + "gone", "#Resolved")});
    // The ids are taken before user.home is switched.
    String id = queries[0].toIdString();
    String goneId = queries[1].toIdString();
    System.setProperty("user.home", dir.getPath());
    try {
      applyAllWith("jetbrains.youtrack.refactoring.dumpAllSearchesToFile");
      List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      // Each dumped row is id, name and query separated by tabs.
      Assert.assertTrue(lines.toString(), lines.contains(id + "\t" + name + "\t#Unresolved"));
      Assert.assertTrue(lines.contains(goneId + "\t" + name + "gone\t#Resolved"));

      inTransaction(() -> {
        EntityOperations.remove(queries[1]);
        return null;
      });
      // rows of removed searches and incomplete rows are passed over
      Files.write(file.toPath(), (goneId + "\tback\t#Open\n\n" + id + "\tno query\n" + id + "\t" + name + " renamed\t#Open\n").getBytes(StandardCharsets.UTF_8));
      // Of the rows written, only the last one applies: it renames queries[0] and sets its query
      // to #Open, and the row of the removed search does not bring it back.
      applyAllWith("jetbrains.youtrack.refactoring.restoreAllSearchesFromFile");
    } finally {
      // user.home is restored before the assertions, so a failure cannot leave it pointing at the
      // temporary directory.
      System.setProperty("user.home", home);
    }
    Assert.assertEquals(name + " renamed", inTransaction(() -> PrimitiveAssociationSemantics.get(queries[0], "name", String.class, null)));
    Assert.assertEquals("#Open", inTransaction(() -> PrimitiveAssociationSemantics.get(queries[0], "query", String.class, null)));
    Assert.assertTrue(inTransaction(() -> EntityOperations.isRemoved(queries[1])));
  }

  /**
   * The switch property is "true" only for the duration of one applyAll and is cleared even if
   * applyAll throws.
   */
  private static void applyAllWith(String switchOn) {
    System.setProperty(switchOn, "true");
    try {
      applyAll();
    } finally {
      System.clearProperty(switchOn);
    }
  }
}
