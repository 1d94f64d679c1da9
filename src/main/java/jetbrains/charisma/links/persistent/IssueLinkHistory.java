/*
 * Computes which issue links were removed or added between two versions of an issue by combining a
 * strategy for legacy 'issueLinks2' links with a strategy for modern link associations. The static
 * entry points first test for a version pair where one side holds legacy links and the other holds
 * modern ones; for such a pair they return an empty sequence. Otherwise they concatenate the
 * legacy strategy's result with the modern one's, legacy first. Removed and added links both come
 * from one abstract hook, called with the two versions in opposite orders.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Collections;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public abstract class IssueLinkHistory {

  /**
   * Shared strategy instances used by the static entry points; neither holds any field of its own.
   */
  private static final ModernIssueLinkHistory MODERN_ISSUE_LINK_HISTORY = new ModernIssueLinkHistory();

  private static final LegacyIssueLinkHistory LEGACY_ISSUE_LINK_HISTORY = new LegacyIssueLinkHistory();


  /**
   * Links held by prevIssue but not by nextIssue: with prev links {A, B} and next links {B}, the
   * result is A.
   */
  public Iterable<Link> getRemoved(Entity currentIssue, Entity prevIssue, Entity nextIssue) {
    return getAccessibleNonDraftLinksExcepting(currentIssue, prevIssue, nextIssue);
  }

  /**
   * The same hook with the versions swapped: with prev links {B} and next links {A, B}, the result
   * is A.
   */
  public Iterable<Link> getAdded(Entity currentIssue, Entity prevIssue, Entity nextIssue) {
    return getAccessibleNonDraftLinksExcepting(currentIssue, nextIssue, prevIssue);
  }


  /**
   * Implementations return the links held by fromIssue minus those held by exceptedIssueVersion,
   * keeping only targets that are accessible and not drafts.
   */
  protected abstract Iterable<Link> getAccessibleNonDraftLinksExcepting(Entity currentIssue, Entity fromIssue, Entity exceptedIssueVersion);


  public static Iterable<Link> getRemovedLinks(Entity currentIssue, Entity prevIssue, Entity nextIssue) {
    // Without this check, a legacy-to-modern switch would make the legacy strategy report every
    // legacy link as removed and the modern strategy report every modern link as added.
    if (matchesRefactoringMoment(prevIssue, nextIssue)) {
      return Sequence.fromIterable(Collections.<Link>emptyList());
    }

    return
      Sequence.<Link>fromIterable(LEGACY_ISSUE_LINK_HISTORY.getRemoved(currentIssue, prevIssue, nextIssue)).
        concat(Sequence.<Link>fromIterable(MODERN_ISSUE_LINK_HISTORY.getRemoved(currentIssue, prevIssue, nextIssue)));
  }

  public static Iterable<Link> getAddedLinks(Entity currentIssue, Entity prevIssue, Entity nextIssue) {
    if (matchesRefactoringMoment(prevIssue, nextIssue)) {
      return Sequence.<Link>fromIterable(Collections.<Link>emptyList());
    }

    return
      Sequence.<Link>fromIterable(LEGACY_ISSUE_LINK_HISTORY.getAdded(currentIssue, prevIssue, nextIssue)).
        concat(Sequence.<Link>fromIterable(MODERN_ISSUE_LINK_HISTORY.getAdded(currentIssue, prevIssue, nextIssue)));
  }


  /**
   * Both directions are tested, so swapping v1 and v2 gives the same answer; when both versions
   * use only legacy links, or neither has legacy links, the result is false.
   */
  public static boolean matchesRefactoringMoment(final Entity v1, final Entity v2) {
    if (Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.<Entity>getToMany(v1, "issueLinks2"))).isNotEmpty() && !(QueryOperations.isEmpty(((Iterable<Entity>) IssueLinkPrototypeUtil.getAllLinkedIssues(v2))))) {
      return true;
    }

    if (Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.<Entity>getToMany(v2, "issueLinks2"))).isNotEmpty() && !(QueryOperations.isEmpty(((Iterable<Entity>) IssueLinkPrototypeUtil.getAllLinkedIssues(v1))))) {
      return true;
    }

    // true when one version has legacy 'issueLinks2' links
    // and the other version has issues linked via any modern issue link


    return false;
  }

}
