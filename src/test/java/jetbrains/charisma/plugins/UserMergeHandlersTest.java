/*
 * Calls the userMergeHandlers bean's merge and deleteWithSuccessor inside transactions and checks
 * where a removed user's project leadership and reported issue end up. reporter builds the
 * fixture: a user who leads a project and reports one issue in it. Refused cases expect a
 * ConstraintsValidationException from the transaction, then confirm neither user was removed.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Security;

import org.junit.Assert;
import org.junit.Test;

/**
 * Merging a user into another one, and deleting a user with a successor (bean userMergeHandlers; no page or
 * REST call of the program offers them).
 */
public class UserMergeHandlersTest extends RunningProgram {
  private static UserMergeHandlers handlers() {
    return (UserMergeHandlers) ServiceLocator.getBean("userMergeHandlers");
  }

  // a user who reports an issue of a project he leads: {user, project, issue}
  private static Entity[] reporter(final String name) {
    // All three entities are made in one transaction; callers rely on the index order user,
    // project, issue.
    return inTransaction(() -> {
      Entity user = UserImpl.constructor(name);
      Entity project = ProjectImpl.constructor(name, name);
      // Setting the leader gives merge and delete a project link to move.
      DirectedAssociationSemantics.setToOne(project, "leader", user);
      return new Entity[]{user, project, IssueImpl.constructor(project, "reported", user)};
    });
  }

  @Test
  public void aMergedUsersIssuesAndProjectsBelongToTheOneHeIsMergedInto() {
    // The nanoTime suffixes keep logins and project short names new on every run.
    final Entity[] from = reporter("M" + System.nanoTime());
    final Entity into = inTransaction(() -> UserImpl.constructor("into" + System.nanoTime()));
    inTransaction(() -> {
      handlers().merge(from[0], into);
      return null;
    });
    Assert.assertTrue(inTransaction(() -> EntityOperations.isRemoved(from[0])));
    // from[2] is the issue and from[1] the project; after the merge both point to into.
    Assert.assertEquals(into, inTransaction(() -> AssociationSemantics.getToOne(from[2], "reporter")));
    Assert.assertEquals(into, inTransaction(() -> AssociationSemantics.getToOne(from[1], "leader")));
  }

  @Test
  public void aDeletedUsersProjectsGoToTheSuccessorAndHisIssuesToTheDeletedUser() {
    final Entity[] deleted = reporter("X" + System.nanoTime());
    final Entity successor = inTransaction(() -> UserImpl.constructor("successor" + System.nanoTime()));
    inTransaction(() -> {
      handlers().deleteWithSuccessor(deleted[0], successor);
      return null;
    });
    Assert.assertTrue(inTransaction(() -> EntityOperations.isRemoved(deleted[0])));
    Assert.assertEquals(successor, inTransaction(() -> AssociationSemantics.getToOne(deleted[1], "leader")));
    // The reported issue goes to the deletedUser bean's entity, not to the successor, while the
    // leadership at the line above goes to the successor.
    Assert.assertEquals(ServiceLocator.getBean("deletedUser"), inTransaction(() -> AssociationSemantics.getToOne(deleted[2], "reporter")));
  }

  @Test
  public void aUserIsNotMergedIntoHimselfNorIsTheGuestMergedOrDeleted() {
    final Entity user = inTransaction(() -> UserImpl.constructor("self" + System.nanoTime()));
    final Entity guest = inTransaction(() -> ((Security) ServiceLocator.getBean("security")).getGuest());
    // Merging or succeeding a user with himself, and using the guest as the source, must each be
    // refused.
    assertRefused(() -> handlers().merge(user, user));
    assertRefused(() -> handlers().deleteWithSuccessor(user, user));
    assertRefused(() -> handlers().merge(guest, user));
    assertRefused(() -> handlers().deleteWithSuccessor(guest, user));
    Assert.assertFalse(inTransaction(() -> EntityOperations.isRemoved(user) || EntityOperations.isRemoved(guest)));
  }

  /**
   * Assert.fail throws an AssertionError, which is not a ConstraintsValidationException, so it
   * escapes the catch and fails the test; any other exception fails it too.
   */
  private static void assertRefused(final Runnable call) {
    try {
      inTransaction(() -> {
        call.run();
        return null;
      });
      Assert.fail("refused");
    } catch (ConstraintsValidationException expected) {
    }
  }
}
