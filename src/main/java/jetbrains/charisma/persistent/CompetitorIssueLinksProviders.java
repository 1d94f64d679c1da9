/*
 * Holds a list of link providers that is supplied from outside. For a given issue entity, it
 * returns the first provider in list order whose accept returns true.
 */
package jetbrains.charisma.persistent;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class CompetitorIssueLinksProviders {
  private List<CompetitorIssueLinksProvider> myLinkProviders;

  public CompetitorIssueLinksProviders(
  ) {
  }

  /**
   * Tries the providers in list order and stops at the first that accepts. setLinkProviders must
   * have been called first, because the constructor leaves the list unset.
   */
  public CompetitorIssueLinksProvider forIssue(final Entity i) {
    return ListSequence.fromList(this.getLinkProviders()).findFirst(new IWhereFilter<CompetitorIssueLinksProvider>() {
      public boolean accept(CompetitorIssueLinksProvider it) {
        return it.accept(i);
      }
    });
  }

  public List<CompetitorIssueLinksProvider> getLinkProviders() {
    return myLinkProviders;
  }

  public void setLinkProviders(List<CompetitorIssueLinksProvider> value) {
    myLinkProviders = value;
  }
}
