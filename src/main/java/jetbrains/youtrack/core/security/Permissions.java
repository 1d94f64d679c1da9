package jetbrains.youtrack.core.security;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Bean "permissions": filters issues by what a user may see.
 */
public class Permissions {

  /**
   * The issues the user may read: in projects where the user reads issues (or reported them), visible to the user's
   * groups or to the user, neither drafts nor deleted.
   */
  public Iterable<Entity> apply(Entity user, Iterable<Entity> issues) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).applyPermissions(issues, user);
  }

  /**
   * The issues that are neither drafts (issues being created, which have a draft owner) nor deleted.
   */
  public Iterable<Entity> excludeDraftsAndDeleted(Iterable<Entity> issues) {
    return QueryOperations.query(issues, "Issue", new And(new LinkEqual("draftOwner", null), new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE))));
  }
}
