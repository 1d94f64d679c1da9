package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * One issue link read from an issue: the association name, the linked issue, whether the association is the
 * outward end, and the link type.
 */
public class LinkNameTargetOutward {
  public final String name;
  public final Entity target;
  public final boolean outward;
  public final Entity prototype;

  public LinkNameTargetOutward(String name, Entity target, boolean outward, Entity prototype) {
    this.name = name;
    this.target = target;
    this.outward = outward;
    this.prototype = prototype;
  }
}
