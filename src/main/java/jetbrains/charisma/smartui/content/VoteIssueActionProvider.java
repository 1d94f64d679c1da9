/*
 * Supplies two issue actions, vote and unvote, each acting for the current user on the issue
 * passed in. Names come from the predefined command types in the application locale, and
 * descriptions come from the localizer. isApplicable delegates to the issue's canVote or canUnvote
 * check. Only voting also bumps a statistics counter.
 */
package jetbrains.charisma.smartui.content;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.IssueAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

public class VoteIssueActionProvider {
  /**
   * Static array shared by every provider. Neither action has fields, so one instance of each
   * serves all callers.
   */
  private static IssueAction[] actions = new IssueAction[]{new VoteIssueAction(), new UnvoteIssueAction()};

  public Iterable<IssueAction> getActions() {
    return Sequence.fromArray(actions);
  }

  private static class VoteIssueAction implements IssueAction {
    public String getName() {
      return PredefinedCommandType.vote.getName(ApplicationMetaDataImpl.getLocale());
    }

    /**
     * The command text is the localized name, so it follows the application locale.
     */
    public String getCommand() {
      return getName();
    }

    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VoteIssueActionProvider.Cast_a_vote", new Object[0]);
    }

    /**
     * Casts the vote as the current user, then counts it with a per-instance counter rather than a
     * per-user one.
     */
    public void execute(Entity issue) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).vote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issue);
      ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(((StatisticsFeatureDescription) ServiceLocator.getBean("featureFsiToolbarVote")));
    }

    public boolean isApplicable(Entity issue) {
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).canVote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issue);
    }
  }

  private static class UnvoteIssueAction implements IssueAction {
    public String getName() {
      return PredefinedCommandType.unvote.getName(ApplicationMetaDataImpl.getLocale());
    }

    public String getCommand() {
      return getName();
    }

    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VoteIssueActionProvider.Take_your_vote_back", new Object[0]);
    }

    /**
     * Removes the current user's vote. Unlike voting, no statistics counter is incremented.
     */
    public void execute(Entity issue) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).unvote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issue);
    }

    public boolean isApplicable(Entity issue) {
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).canUnvote(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issue);
    }
  }
}
