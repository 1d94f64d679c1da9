/*
 * Pairs an issue link prototype entity with a direction and, optionally, an explicit role string.
 * Instances are built directly or through find(), which searches prototypes by a role string.
 * Equality and hashing use only the prototype and direction, so two links that differ only in role
 * are equal. getId and getCapitalizedRole read the prototype's stored association names and role
 * names according to the direction.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class DirectedLink {
  private Entity myPrototype;
  private LinkDirection myDirection;
  private String myRole;

  public DirectedLink(Entity prototype, LinkDirection direction) {
    setPrototype(prototype);
    setDirection(direction);
  }

  public DirectedLink(Entity prototype, boolean outward) {
    setPrototype(prototype);
    // The prototype's "directed" Boolean is unboxed. When it is true, outward chooses OUTWARD and
    // otherwise INWARD. When it is false, the link is BOTH and the outward flag is ignored.
    setDirection((Boolean)PrimitiveAssociationSemantics.get(getPrototype(), "directed", Boolean.class, null) ? (outward ? LinkDirection.OUTWARD : LinkDirection.INWARD) : LinkDirection.BOTH);
  }

  public DirectedLink(Entity prototype, LinkDirection direction, String role) {
    this(prototype, direction);
    setRole(role);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof DirectedLink)) {
      return false;
    }
    DirectedLink that = (DirectedLink)object;
    return nullSafeEqualsPrototype(getPrototype(), that.getPrototype()) && nullSafeEquals(getDirection(), that.getDirection());
  }

  @Override
  public int hashCode() {
    // This matches equals, which also compares only prototype and direction. It calls hashCode on
    // both values, so neither may be null here.
    return getPrototype().hashCode() ^ getDirection().hashCode();
  }

  public String getCapitalizedRole() {
    if (getRole() != null) {
      return StringUtils.capitalize(getRole());
    }
    // With no explicit role, the role name is taken from the prototype. Both OUTWARD and BOTH ask
    // for the outward name (true); only INWARD asks for the inward one.
    return ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(getPrototype(), "IssueLinkPrototype")).getCapitalizedRoleName(getDirection() != LinkDirection.INWARD, getPrototype());
  }

  public String getId() {
    if (getDirection() == LinkDirection.INWARD) {
      return (String)PrimitiveAssociationSemantics.get(getPrototype(), "targetToSourceAssociationName", String.class, null);
    } else if (getDirection() == LinkDirection.OUTWARD) {
      return (String)PrimitiveAssociationSemantics.get(getPrototype(), "sourceToTargetAssociationName", String.class, null);
    } else {
      String ass = (String)PrimitiveAssociationSemantics.get(getPrototype(), "sourceToTargetAssociationName", String.class, null);
      // For BOTH, the outward association name is returned with its final character dropped. A
      // six-character name gives its first five characters.
      return ass.substring(0, ass.length() - 1);
    }
  }

  public Entity getPrototype() {
    return myPrototype;
  }

  private void setPrototype(Entity value) {
    myPrototype = value;
  }

  public LinkDirection getDirection() {
    return myDirection;
  }

  private void setDirection(LinkDirection value) {
    myDirection = value;
  }

  public String getRole() {
    return myRole;
  }

  private void setRole(String value) {
    myRole = value;
  }

  /**
   * Matches on sourceToTarget are checked first. A directed match yields OUTWARD and an undirected
   * one yields BOTH. Only when no sourceToTarget match exists is targetToSource tried.
   */
  public static DirectedLink find(String role) {
    Entity outward = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("sourceToTarget", role)));
    if (!EntityOperations.equals(outward, null)) {
      if ((Boolean)PrimitiveAssociationSemantics.get(outward, "directed", Boolean.class, null)) {
        return ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(outward, "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, outward);
      }
      return ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(outward, "IssueLinkPrototype")).getDirectedLink(LinkDirection.BOTH, outward);
    }
    Entity inward = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("targetToSource", role)));
    if (!EntityOperations.equals(inward, null)) {
      if ((Boolean)PrimitiveAssociationSemantics.get(inward, "directed", Boolean.class, null)) {
        return ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(inward, "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, inward);
      }
      // A targetToSource match on an undirected prototype gives null, the same result as finding
      // no match at all.
      return null;
    }
    return null;
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    return (a != null) ? a.equals(b) : (a == b);
  }

  private static boolean nullSafeEqualsPrototype(Object a, Object b) {
    return (a != null) ? a.equals(b) : (a == b);
  }

}
