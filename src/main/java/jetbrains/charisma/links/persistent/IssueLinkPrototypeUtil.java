/*
 * Static helpers for reading and clearing issue-to-issue links. A DirectedLink is turned into
 * association names through the link associations cache bean. The "all" variants use every
 * association name the cache knows. Reads go through AssociationSemantics: current links, or the
 * links added or removed in the current transaction. The added and removed queries cast the issue
 * to TransientEntity, so the issue must be one.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.Map;
import java.util.Set;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class IssueLinkPrototypeUtil {

  public static Iterable<Entity> getLinkedIssues(Entity _this, DirectedLink link) {
    return IssueLinkPrototypeUtil.getLinkedIssues(_this, ((LinkAssociationsCache)ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  public static Iterable<Entity> getAddedLinkedIssues(Entity _this, DirectedLink link) {
    return IssueLinkPrototypeUtil.getAddedLinkedIssues(_this, ((LinkAssociationsCache)ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  public static Iterable<Entity> getRemoveLinkedIssues(Entity _this, DirectedLink link) {
    return IssueLinkPrototypeUtil.getRemoveLinkedIssues(_this, ((LinkAssociationsCache)ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  public static Iterable<Entity> getAllLinkedIssues(Entity _this) {
    // EMPTY acts as a "nothing collected yet" marker. The first association's links replace it,
    // and later ones are unioned in. With no associations known, EMPTY itself is returned.
    Object result = EntityIterableBase.EMPTY;
    for (String association : SetSequence.fromSet(((LinkAssociationsCache)ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations())) {
      Iterable<Entity> linked = AssociationSemantics.getToMany(_this, association);
      // The check compares references. It works because result only equals EMPTY before the first
      // loop pass, unless getToMany itself returns that object.
      result = (result == EntityIterableBase.EMPTY ? linked : QueryOperations.union((Iterable<Entity>)result, linked));
    }
    return (Iterable<Entity>)result;
  }

  public static Iterable<Entity> getAllAddedLinkedIssues(Entity _this) {
    return IssueLinkPrototypeUtil.getAddedLinkedIssues(_this, ((LinkAssociationsCache)ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations());
  }

  public static Iterable<Entity> getAllRemovedLinkedIssues(Entity _this) {
    return IssueLinkPrototypeUtil.getRemoveLinkedIssues(_this, ((LinkAssociationsCache)ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations());
  }

  /**
   * Whether links of the issue were added or removed in the current transaction.
   */
  public static boolean hasLinksChanges(Entity _this) {
    return !(QueryOperations.isEmpty(getAllAddedLinkedIssues(_this))) || !(QueryOperations.isEmpty(getAllRemovedLinkedIssues(_this)));
  }

  public static void clearLinks(Entity _this, DirectedLink directedLink) {
    IssueLinkPrototypeUtil.clearLinks(_this, ((LinkAssociationsCache)ServiceLocator.getBean("linkAssociationsCache")).getAssociations(directedLink));
  }

  /**
   * Each map entry gives an association name and its Link_Direction. The opposite end's name is
   * needed because clearManyToMany clears the link from both sides of an undirected association.
   */
  public static void clearLinks(Entity _this, Map<String, Link_Direction> associationNames) {
    for (IMapping<String, Link_Direction> association : MapSequence.fromMap(associationNames)) {
      Link_Direction link = association.value();
      String oppositeAssociationName = link.getOppositeAssociationName();
      UndirectedAssociationSemantics.clearManyToMany(_this, association.key(), oppositeAssociationName);
    }
  }

  /**
   * The path is chosen by the set's size. For example, {"a"} uses the single-name getToMany, and
   * {"a","b"} uses the set overload. An empty set returns EMPTY without querying.
   */
  public static Iterable<Entity> getLinkedIssues(Entity _this, Set<String> associations) {
    int size = associations.size();
    Object result;
    if (size == 0) {
      result = EntityIterableBase.EMPTY;
    } else if (size == 1) {
      result = AssociationSemantics.getToMany(_this, associations.iterator().next());
    } else {
      result = AssociationSemantics.getToMany(_this, associations);
    }
    return (Iterable<Entity>)result;
  }

  private static Iterable<Entity> getAddedLinkedIssues(Entity _this, Set<String> associations) {
    // Yields the issues linked through any of the given associations during the current
    // transaction. getRemoveLinkedIssues below does the same for links that were removed.
    EntityIterable issues = AssociationSemantics.getAddedLinks(((TransientEntity)_this), associations);
    return issues;
  }

  private static Iterable<Entity> getRemoveLinkedIssues(Entity _this, Set<String> associations) {
    EntityIterable issues = AssociationSemantics.getRemovedLinks(((TransientEntity)_this), associations);
    return issues;
  }
}
