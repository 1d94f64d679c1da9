/*
 * Gathers issue actions from a list of providers set through setProviders. It returns either every
 * action for some projects or only those that apply to all of a set of issues.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class IssueActionsProviders {

  private List<IssueActionsProvider> myProviders;

  /**
   * Concatenates each provider's actions in provider order, passing the same projects to every
   * provider.
   */
  public Iterable<IssueAction> getAllActions(final Iterable<Entity> projects) {
    return ListSequence.fromList(getProviders()).translate(new ITranslator2<IssueActionsProvider, IssueAction>() {
      public Iterable<IssueAction> translate(IssueActionsProvider it) {
        return it.getActions(projects);
      }
    });
  }

  public Iterable<IssueAction> getApplicableActions(final Iterable<Entity> issues) {
    // Providers receive the project of each issue, one per issue, so two issues in one project
    // pass that project twice.
    Iterable<IssueAction> actions = ListSequence.fromList(getProviders()).translate(new ITranslator2<IssueActionsProvider, IssueAction>() {
      public Iterable<IssueAction> translate(IssueActionsProvider it) {
        return it.getActions(Sequence.fromIterable(issues).select(new ISelector<Entity, Entity>() {
          public Entity select(Entity issue) {
            return AssociationSemantics.getToOne(issue, "project");
          }
        }));
      }
    });
    // Keeps an action only if isApplicable returns true for every issue, so one failing issue
    // drops it.
    return Sequence.fromIterable(actions).where(new IWhereFilter<IssueAction>() {
      public boolean accept(final IssueAction it) {
        return Sequence.fromIterable(issues).all(new IWhereFilter<Entity>() {
          public boolean accept(Entity issue) {
            return it.isApplicable(issue);
          }
        });
      }
    });
  }

  public List<IssueActionsProvider> getProviders() {
    return myProviders;
  }

  public void setProviders(List<IssueActionsProvider> value) {
    myProviders = value;
  }
}
