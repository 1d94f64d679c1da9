/*
 * Declares removal of all issue links made through a prototype, and copying of links between two
 * entities.
 */
package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface IssueLinkPrototypeService {
  public void clearIssueLinks(Entity issueLinkPrototype);

  public void copyIssueLinksTo(Entity source, Entity target);

}
