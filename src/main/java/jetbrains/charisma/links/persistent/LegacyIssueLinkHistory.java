/*
 * Lists the legacy 'issueLinks2' link entities of one issue version that the other version lacks,
 * and wraps each one as a LegacyLink seen from the current issue. The issue at the far end of each
 * link is found by comparing the link's source with the current issue. That far issue must not be
 * a draft and must be accessible according to the issue security service.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.security.IssueSecurityService;

public class LegacyIssueLinkHistory extends IssueLinkHistory {

  protected Iterable<Link> getAccessibleNonDraftLinksExcepting(final Entity current, Entity fromIssue, Entity exceptedIssueVersion) {
    // The set difference of the two versions' link entities is taken first, then filtered, then
    // wrapped; the current issue, not fromIssue, decides which end of each link counts as the
    // opposite one.
    return Sequence.<Entity>fromIterable(LegacyIssueLinkHistory.whereAccessibleNonDrfat(current, QueryOperations.<Entity>exclude(AssociationSemantics.<Entity>getToMany(fromIssue, "issueLinks2"), AssociationSemantics.<Entity>getToMany(exceptedIssueVersion, "issueLinks2")))).select(new ISelector<Entity, Link>() {

      public Link select(Entity it) {
        return new LegacyLink(current, it);
      }
    });
  }

  /**
   * A link is kept only if its opposite issue is not a draft and is accessible; the draft test
   * goes through the persistent class instance registered for Issue.
   */
  private static Iterable<Entity> whereAccessibleNonDrfat(final Entity fromIssue, Iterable<Entity> links) {
    return Sequence.<Entity>fromIterable(links).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        Entity toIssue = LegacyIssueLinkHistory.getOpposite(fromIssue, it);
        return !(((IssueImpl) DnqUtils.getPersistentClassInstance(toIssue, "Issue")).isDraft(toIssue)) && ((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(toIssue);
      }
    });
  }

  /**
   * If the issue is the link's source, the target is returned, otherwise the source; so a link
   * that points at the issue yields its source.
   */
  private static Entity getOpposite(Entity issue, Entity link) {
    return (isOutward(issue, link) ? AssociationSemantics.<Entity>getToOne(link, "target") : AssociationSemantics.<Entity>getToOne(link, "source"));
  }

  /**
   * Outward means the given issue is the source end of the link entity.
   */
  private static boolean isOutward(Entity issue, Entity link) {
    return EntityOperations.<Entity>equals(AssociationSemantics.<Entity>getToOne(link, "source"), issue);
  }
}
