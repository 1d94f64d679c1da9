package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * What an association name of an issue stands for: the link type it belongs to, whether it is the outward
 * (source to target) end, and the name of the opposite end.
 */
public class Link_Direction {
  private final Entity linkPrototype;
  private final boolean outward;
  private final String oppositeAssociationName;

  public Link_Direction(Entity linkPrototype, boolean outward, String oppositeAssociationName) {
    this.linkPrototype = linkPrototype;
    this.outward = outward;
    this.oppositeAssociationName = oppositeAssociationName;
  }

  public Entity linkPrototype() {
    return linkPrototype;
  }

  public boolean outward() {
    return outward;
  }

  public String getOppositeAssociationName() {
    return oppositeAssociationName;
  }
}
