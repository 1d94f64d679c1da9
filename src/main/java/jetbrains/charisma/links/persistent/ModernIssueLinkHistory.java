/*
 * Collects the modern issue links of one issue version that the other version lacks, going through
 * each link association the cache reports for both directions. For each association, the
 * difference between the two versions' linked issues is filtered by the permissions service for
 * drafts and deleted issues, then by issue accessibility. Each remaining issue becomes a LinkImpl
 * from fromIssue, built with the association's prototype and direction.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.security.Permissions;

public class ModernIssueLinkHistory extends IssueLinkHistory {

  protected Iterable<Link> getAccessibleNonDraftLinksExcepting(final Entity currentIssue, final Entity fromIssue, Entity exceptedIssueVersion) {
    // Starts as null and grows by one concat per association; if the cache reports no
    // associations, null is returned.
    Iterable<Link> result = null;
    for (final IMapping<String, Link_Direction> association : MapSequence.fromMap(((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH))) {
      Iterable<Entity> current = AssociationSemantics.<Entity>getToMany(fromIssue, association.key());
      Iterable<Entity> excepted = AssociationSemantics.<Entity>getToMany(exceptedIssueVersion, association.key());
      final Link_Direction link = association.value();
      result = Sequence.fromIterable((Iterable<Link>) (result)).concat(Sequence.fromIterable(((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted(QueryOperations.<Entity>exclude(current, excepted))).where(new IWhereFilter<Entity>() {

        public boolean accept(Entity toIssue) {
          return ((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(toIssue);
        }
      }).select(new ISelector<Entity, Link>() {

        public Link select(Entity toIssue) {
          // The source is fromIssue, and the direction comes from the association rather than from
          // comparing link ends.
          return new LinkImpl(link.linkPrototype(), fromIssue, toIssue, link.outward());
        }
      }).toListSequence());
    }
    return result;
  }
}
