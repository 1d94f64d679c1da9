/*
 * Base for entity change listeners that carry the user given at construction, so subclass
 * callbacks can read that user through getUser.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;

public abstract class EditIssueListener extends EntityAdapter<Entity> {
  // user who started edit issue transaction 
  private final Entity loggedInUser;

  public EditIssueListener(Entity loggedInUser) {
    this.loggedInUser = loggedInUser;
  }

  public Entity getUser() {
    return loggedInUser;
  }
}
