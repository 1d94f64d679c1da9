/*
 * Keeps issue links in step with link types. Clearing a link type removes its links in both
 * directions from every issue. Copying gives a target issue the same links as the source, in every
 * direction from the link associations cache.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Bean "issueLinkPrototypeService": removes the links of a link type that is deleted, copies the links of an issue.
 */
public class IssueLinkPrototypeServiceImpl implements IssueLinkPrototypeService {
  public void clearIssueLinks(Entity issueLinkPrototype) {
    String outward = (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTargetAssociationName", String.class, null);
    String inward = (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSourceAssociationName", String.class, null);
    // The issues are read into a list before any link is cleared.
    for (Entity issue : Sequence.fromIterable(QueryOperations.queryGetAll("Issue")).toListSequence()) {
      // Both directions are cleared, so an issue at either end of the link loses it.
      UndirectedAssociationSemantics.clearManyToMany(issue, outward, inward);
      UndirectedAssociationSemantics.clearManyToMany(issue, inward, outward);
    }
  }

  /**
   * Links the target issue to every issue the source issue is linked to, by the same link types and ends.
   */
  public void copyIssueLinksTo(Entity source, Entity target) {
    // Maps each association name in either direction to its direction, which gives the opposite
    // name.
    Map<String, Link_Direction> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH);
    for (Map.Entry<String, Link_Direction> association : associations.entrySet()) {
      for (Entity linked : Sequence.fromIterable(AssociationSemantics.getToMany(source, association.getKey())).toListSequence()) {
        // Skips the target itself, so a source linked to the target does not link the target to
        // itself.
        if (!(linked.equals(target))) {
          // The opposite association name is set as well, so the new link shows from both issues.
          UndirectedAssociationSemantics.createManyToMany(target, association.getKey(), association.getValue().getOppositeAssociationName(), linked);
        }
      }
    }
  }
}
