/*
 * Contract for building a link from an id for a user, with a separate check of whether that is
 * possible.
 */
package jetbrains.charisma.wiki;

import jetbrains.exodus.entitystore.Entity;

public interface WikiIssueLinkProvider {
  public boolean canCreateLink(Entity currentUser, String id);

  public String createLink(Entity currentUser, String id);
}
