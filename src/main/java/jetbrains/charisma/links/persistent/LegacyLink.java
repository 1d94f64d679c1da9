/*
 * Adapts a legacy issue link entity to the Link type. The constructor resolves the far issue and
 * the direction, and the type name and role names are read from the link's linkType entity.
 * Unlinking is not supported. Equality and hashing depend on the wrapped entity together with the
 * outward flag, so the same link seen from its two ends gives two unequal objects.
 */
package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LegacyLink extends Link {

  /**
   * The wrapped legacy link entity; the id and all type data are read from it.
   */
  private Entity issueLink;

  public LegacyLink(Entity from, Entity issueLink) {
    // When from is the source, the target becomes the other issue and outward is true; otherwise
    // the source is the other issue and outward is false.
    super(from, (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(issueLink, "source"), from) ? AssociationSemantics.<Entity>getToOne(issueLink, "target") : AssociationSemantics.<Entity>getToOne(issueLink, "source")), EntityOperations.equals(AssociationSemantics.<Entity>getToOne(issueLink, "source"), from));
    this.issueLink = issueLink;
  }

  public void unlink() {
    // Legacy links cannot be removed through this type; every call throws.
    throw new UnsupportedOperationException();
  }

  public String getId() {
    // The id is the string form of the link entity from the type converter, not the id of either
    // issue.
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issueLink);
  }

  public String getLinkTypeName() {
    return (String) PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(issueLink, "linkType"), "name", String.class, null);
  }

  public String getLinkOutwardRole() {
    return (String) PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(issueLink, "linkType"), "outwardName", String.class, null);
  }

  public String getLinkInwardRole() {
    // For an undirected type both ends share one role, so the outward name is returned whenever
    // directed is false.
    return (((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issueLink, "linkType"), "directed", Boolean.class, null)).booleanValue() ? (String) PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(issueLink, "linkType"), "inwardName", String.class, null) : (String) PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(issueLink, "linkType"), "outwardName", String.class, null));
  }

  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }

    if (!(object instanceof LegacyLink)) {
      return false;
    }

    LegacyLink that = (LegacyLink) object;
    // Both the link entity and the direction must match: a wrapper built from the source end never
    // equals one built from the target end.
    return equalsSafe(this.issueLink, that.issueLink) && this.getOutward() == that.getOutward();
  }

  public int hashCode() {
    // Matches equals: the same entity with the same direction gives the same hash.
    return this.issueLink.hashCode() ^ Boolean.valueOf(this.getOutward()).hashCode();
  }

  private static boolean equalsSafe(Object first, Object second) {
    // Null-tolerant comparison: two nulls are equal, and null never equals a non-null value.
    return (null != first) ? first.equals(second) : first == second;
  }
}
