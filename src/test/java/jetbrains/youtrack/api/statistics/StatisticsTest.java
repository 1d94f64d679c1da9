/*
 * Checks feature-usage counting on the running program through beans fetched from ServiceLocator.
 * A fresh user's toolbar vote must leave the vote count at its baseline until applySetting
 * re-reads the configuration with the statistics property on. After that, a vote adds one and
 * incForUser writes a FeatureUsage entity linked to the user. Once the administrator's flag is
 * false, re-applying the setting no longer turns counting on. The flag is set false again in a
 * finally.
 */
package jetbrains.youtrack.api.statistics;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.IssueAction;
import jetbrains.charisma.smartui.content.VoteIssueActionProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Security;

import org.junit.Assert;
import org.junit.Test;

/**
 * The uses of features that the code reports are counted in the store while the setting
 * jetbrains.youtrack.statistics.enabled (applied at the start unless the administrator chose) allows it.
 */
public class StatisticsTest extends RunningProgram {
  /**
   * The system property that applySetting sets for one configuration parse only.
   */
  private static final String SETTING = "jetbrains.youtrack.statistics.enabled";

  /**
   * The vote feature's description bean, the key whose count the test follows.
   */
  private static StatisticsFeatureDescription vote() {
    return (StatisticsFeatureDescription) ServiceLocator.getBean("featureFsiToolbarVote");
  }

  private static DefaultStatisticsService service() {
    return (DefaultStatisticsService) ServiceLocator.getBean("statService");
  }

  // the user votes for a new issue with the toolbar's vote action
  private static void voteAs(final Entity user) {
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    // The vote runs as this user, and the finally unsets the principal even when the vote or its
    // assertion fails.
    principals.setTemporaryServerPrincipal(user);
    try {
      inTransaction(() -> {
        // nanoTime gives each call its own project short name, so each vote uses a separate new
        // project.
        String shortName = "V" + System.nanoTime();
        Security security = (Security) ServiceLocator.getBean("security");
        Entity issue = IssueImpl.constructor(ProjectImpl.constructor(shortName, shortName), "voted", security.getRoot());
        IssueAction action = new VoteIssueActionProvider().getActions().iterator().next();
        action.execute(issue);
        // The new issue holds exactly one vote, which proves the action ran before any count is
        // compared.
        Assert.assertEquals(1, (int) (Integer) PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null));
        return null;
      });
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
  }

  private static void applySetting(String value) {
    System.setProperty(SETTING, value);
    try {
      // The configuration is re-read while the property is set, and the finally clears the
      // property even if parsing throws.
      ConfigurationUtil.parseConfiguration(ConfigurationParameter.getServletInitParams());
    } finally {
      System.clearProperty(SETTING);
    }
  }

  @Test
  public void featureUsesAreCountedInTheStoreOnlyWhileTheSettingAllowsIt() {
    final Entity user = inTransaction(() -> UserImpl.constructor("voter" + System.nanoTime()));
    // Counts are compared with this baseline rather than zero, so the checks hold whatever was
    // counted before.
    long before = service().getCount(vote());
    voteAs(user);
    Assert.assertEquals("not counted: the program started without the setting", before, service().getCount(vote()));

    applySetting("true");
    try {
      voteAs(user);
      Assert.assertEquals(before + 1, service().getCount(vote()));
      final StatisticsFeatureDescription treeView = (StatisticsFeatureDescription) ServiceLocator.getBean("featureIssueListTreeView");
      PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
      // The principal is set around incForUser because the FeatureUsage entity it writes is then
      // looked up by this user.
      principals.setTemporaryServerPrincipal(user);
      try {
        service().incForUser(treeView);
      } finally {
        principals.unsetTemporaryServerPrincipal();
      }
      // Each store read runs in its own inTransaction call.
      Entity usage = inTransaction(() -> QueryOperations.getFirst(QueryOperations.query(null, "FeatureUsage", new LinkEqual("user", user))));
      Assert.assertEquals("issueListTreeView", inTransaction(() -> PrimitiveAssociationSemantics.get(usage, "feature", String.class, null)));
      // One incForUser call gives this user's tree-view entity a count of 1.
      Assert.assertEquals(1L, (long) inTransaction(() -> (Long) PrimitiveAssociationSemantics.get(usage, "count", Long.class, null)));
      Assert.assertEquals(user, inTransaction(() -> AssociationSemantics.getToOne(usage, "user")));

      // the administrator's choice is kept by a later start with the setting
      ((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).setAllowStatisticsCollection(false);
      // With the administrator's flag false, re-applying the setting must not turn counting on, so
      // the vote below leaves the count at before + 1.
      applySetting("true");
      voteAs(user);
      Assert.assertEquals(before + 1, service().getCount(vote()));
    } finally {
      ((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).setAllowStatisticsCollection(false);
    }
  }
}
