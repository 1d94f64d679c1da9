/*
 * Checks the listeners registered at the start. Each test changes data in a transaction, then
 * checks the dependent permission, session, registration, cache or limit in a later step. Names
 * built from System.nanoTime keep one test's roles, projects and link types apart from other data
 * in the running program. The cases are: permissions after a role grant is removed, sessions of a
 * banned user, a new link type registered as an association of issues, the issue id cache after a
 * short name change, and the upload limit.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistent.IssueIdCache;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.junit.Assert;
import org.junit.Test;

/**
 * The listeners registered at the start keep caches and registrations in step with the data.
 */
public class SyncListenersTest extends RunningProgram {
  private static Security security() {
    return (Security) ServiceLocator.getBean("security");
  }

  @Test
  public void permissionsChangeWhenARoleIsTakenFromTheUsersGroup() {
    final String name = "sync" + System.nanoTime();
    final Entity[] made = inTransaction(() -> {
      // The role gets UPDATE_ISSUE. The grant ties it to the project through the group the user
      // joins, so the user's permission comes only through that grant.
      Entity role = RoleImpl.constructor(name);
      ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(Permission.UPDATE_ISSUE, role);
      Entity project = ProjectImpl.constructor(name, "S" + name);
      Entity group = UserGroupImpl.constructor(name);
      Entity user = UserImpl.constructor(name);
      security().addUserToUserGroup(user, group);
      Entity userRole = UserRoleImpl.grantRoleToGroup(role, project, group);
      return new Entity[]{user, project, userRole};
    });
    Assert.assertTrue(inTransaction(() -> security().hasPermission(made[0], Permission.UPDATE_ISSUE, made[1])));

    inTransaction(() -> {
      // Only the user-role entity that links role, project and group is removed; the role and the
      // group stay.
      EntityOperations.remove(made[2]);
      return null;
    });
    Assert.assertFalse(inTransaction(() -> security().hasPermission(made[0], Permission.UPDATE_ISSUE, made[1])));
  }

  @Test
  public void sessionsOfABannedUserAreDropped() throws Exception {
    Browser browser = new Browser();
    // a feed signs the guest in to the browser's session (here the feed of a folder that does not exist)
    Assert.assertNotNull(browser.get("/_rss/issues?p=none").header("Set-Cookie"));
    // No new cookie on the second request shows the session from the first one is kept.
    Assert.assertNull(browser.get("/_rss/issues?p=none").header("Set-Cookie"));

    final Entity guest = inTransaction(() -> security().getGuest());
    setBanned(guest, true);
    try {
      String cookie = null;
      // The loop polls up to 50 times, 100 ms apart (about five seconds), because the session may
      // end some time after the ban. A Set-Cookie on a request marks the new session.
      for (int i = 0; i < 50 && cookie == null; i++) {
        Thread.sleep(100);
        cookie = browser.get("/rest/application.wadl").header("Set-Cookie");
      }
      Assert.assertNotNull("the session of the banned user ended, a new one began", cookie);
    } finally {
      // The guest is unbanned even on failure, because other tests sign in as the guest.
      setBanned(guest, false);
    }
  }

  private static void setBanned(final Entity user, final boolean banned) {
    inTransaction(() -> {
      ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).setBanned(banned, user);
      return null;
    });
  }

  @Test
  public void aLinkTypeAddedIsRegisteredAsAnAssociationOfIssues() {
    final String association = inTransaction(() -> {
      Entity type = IssueLinkPrototypeImpl.constructor("Blocks" + System.nanoTime(), "blocks", "is blocked by", true, false);
      // The session is flushed inside the transaction, so the association name is read after the
      // new type is saved.
      DnqUtils.getCurrentTransientSession().flush();
      return (String) PrimitiveAssociationSemantics.get(type, "sourceToTargetAssociationName", String.class, null);
    });
    Assert.assertNotNull(association);
    // The association name stored on the type is registered between Issue and Issue in the model
    // metadata.
    Assert.assertTrue(((ModelMetaDataImpl) ServiceLocator.getBean("modelMetaData")).hasAssociation("Issue", "Issue", association));
  }

  @Test
  public void theIssueIdCacheIsClearedWhenAProjectsShortNameChanges() {
    final String shortName = "C" + System.nanoTime();
    final IssueIdCache cache = (IssueIdCache) ServiceLocator.getBean("issueIdCache");
    final Entity project = inTransaction(() -> {
      Entity p = ProjectImpl.constructor(shortName, shortName);
      IssueImpl.constructor(p, "cached", security().getRoot());
      return p;
    });
    // The first lookup passes true; the second, without it, is expected to answer from the cache.
    Assert.assertNotNull(inTransaction(() -> cache.fromId(shortName + "-1", true)));
    Assert.assertNotNull("found in the cache", inTransaction(() -> cache.fromId(shortName + "-1")));

    inTransaction(() -> {
      PrimitiveAssociationSemantics.set(project, "shortName", shortName + "X", String.class);
      return null;
    });
    // After the rename, neither lookup finds the old id; the new short name with the same number
    // resolves.
    Assert.assertNull(inTransaction(() -> cache.fromId(shortName + "-1")));
    Assert.assertNull(inTransaction(() -> cache.fromId(shortName + "-1", true)));
    Assert.assertNotNull(inTransaction(() -> cache.fromId(shortName + "X-1", true)));
  }

  @Test
  public void theUploadLimitFollowsTheApplicationsSetting() {
    final FileUploadRequestProcessor processor = (FileUploadRequestProcessor) ServiceLocator.getBean("FileUploadRequestProcessor");
    final Entity metaData = (Entity) ServiceLocator.getBean("applicationMetaData");
    final Long before = inTransaction(() -> (Long) PrimitiveAssociationSemantics.get(metaData, "maxUploadFileSize", Long.class, null));
    Assert.assertEquals(before.longValue(), processor.getFileSizeMax());
    try {
      setMaxUploadFileSize(metaData, 12345L);
      Assert.assertEquals(12345L, processor.getFileSizeMax());
    } finally {
      // The old limit is written back even on failure, so later tests start from it.
      setMaxUploadFileSize(metaData, before);
    }
  }

  static void setMaxUploadFileSize(final Entity metaData, final long size) {
    inTransaction(() -> {
      PrimitiveAssociationSemantics.set(metaData, "maxUploadFileSize", size, Long.class);
      return null;
    });
  }
}
