package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

/**
 * The association names by which issues are linked, one pair per link type (IssueLinkPrototype): the
 * outward name (source to target) and the inward one (target to source). Read lazily from the link types and
 * read again after refresh(), which the audit listener calls when link types change.
 */
public class LinkAssociationsCache {
  private volatile Map<String, Link_Direction> associations;
  private volatile Set<String> undirected;

  public void refresh() {
    associations = null;
  }

  private Map<String, Link_Direction> getAll() {
    Map<String, Link_Direction> result = associations;
    if (result == null) {
      result = _Txn.eval(new _FunctionTypes._return_P0_E0<Map<String, Link_Direction>>() {
        public Map<String, Link_Direction> invoke() {
          Map<String, Link_Direction> all = new LinkedHashMap<String, Link_Direction>();
          Set<String> withoutDirection = new HashSet<String>();
          for (Entity prototype : QueryOperations.queryGetAll("IssueLinkPrototype")) {
            String outward = (String) PrimitiveAssociationSemantics.get(prototype, "sourceToTargetAssociationName", String.class, null);
            String inward = (String) PrimitiveAssociationSemantics.get(prototype, "targetToSourceAssociationName", String.class, null);
            if (outward != null && inward != null) {
              all.put(outward, new Link_Direction(prototype, true, inward));
              all.put(inward, new Link_Direction(prototype, false, outward));
              if (!((Boolean) PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, null))) {
                withoutDirection.add(outward);
                withoutDirection.add(inward);
              }
            }
          }
          undirected = withoutDirection;
          return Collections.unmodifiableMap(all);
        }
      });
      associations = result;
    }
    return result;
  }

  /**
   * The associations of every link type in the direction: outward ends, inward ends or both; a link type without
   * direction gives both of its ends in any direction.
   */
  public Map<String, Link_Direction> getAssociations(LinkDirection direction) {
    Map<String, Link_Direction> result = new LinkedHashMap<String, Link_Direction>();
    for (Map.Entry<String, Link_Direction> entry : getAll().entrySet()) {
      if (matches(entry.getKey(), entry.getValue(), direction)) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  /**
   * The associations of the link's type in the link's direction.
   */
  public Map<String, Link_Direction> getAssociations(DirectedLink link) {
    Map<String, Link_Direction> result = new LinkedHashMap<String, Link_Direction>();
    for (Map.Entry<String, Link_Direction> entry : getAll().entrySet()) {
      if (entry.getValue().linkPrototype().equals(link.getPrototype()) && matches(entry.getKey(), entry.getValue(), link.getDirection())) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  public Set<String> getAssociationsSet(DirectedLink link) {
    return getAssociations(link).keySet();
  }

  public Set<String> getAllAssociations() {
    return getAll().keySet();
  }

  private boolean matches(String name, Link_Direction association, LinkDirection direction) {
    if (direction == LinkDirection.BOTH || undirected.contains(name)) {
      return true;
    }
    return association.outward() == (direction == LinkDirection.OUTWARD);
  }
}
