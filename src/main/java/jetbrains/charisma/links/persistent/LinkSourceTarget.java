package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * One issue link: its type, the issue it is read from and the linked issue.
 */
public class LinkSourceTarget {
  public final Entity prototype;
  public final Entity source;
  public final Entity target;

  public LinkSourceTarget(Entity prototype, Entity source, Entity target) {
    this.prototype = prototype;
    this.source = source;
    this.target = target;
  }
}
