/*
 * Persistent-class implementation for the "WF_WatchFolder" entity type, plus static helpers for
 * starring issues and looking up tags. Starring links an issue to the user's star tag through the
 * many-to-many issues/tags association.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.charisma.persistence.user.UserImpl;

public class WF_WatchFolderImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "WF_WatchFolder";

  /**
   * Registers this instance under the type name. constructor looks the instance up through
   * DnqUtils, so run must be called before constructor is used.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity _this = super._constructor(_entityType_);

    return _this;
  }

  private static Entity constructor() {
    return ((WF_WatchFolderImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Guests are skipped. For other users the star tag is found or created, so the first star
   * creates the tag.
   */
  public static void watchIssue(Entity issue, Entity user) {
    if (((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      return;
    }

    Entity tag = ((StarService)ServiceLocator.getBean("starService")).findOrCreateStar(user);
    UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", issue);
  }

  /**
   * findStar does not create a tag, so a user without a star tag leaves the issue untouched.
   */
  public static void unwatchIssue(Entity issue, Entity user) {
    Entity tag = ((StarService)ServiceLocator.getBean("starService")).findStar(user);
    if (!EntityOperations.equals(tag, null)) {
      UndirectedAssociationSemantics.removeManyToMany(tag, "issues", "tags", issue);
    }
  }

  public static Entity getTag(String name, boolean createIfNotExists, Entity owner) {
    return IssueTagImpl.getTag(owner, name, createIfNotExists);
  }

  public static Entity getSharedTag(final String name, Entity user) {
    // Looks for IssueTag entities with this name whose owner is not the user, narrowed by
    // whereSharedIsVisible, and returns the first match as an IssueTag.
    return DnqUtils.<Entity>cast(QueryOperations.getFirst(WatchFolderImpl.whereSharedIsVisible(user, QueryOperations.query(null, "IssueTag", new And(new UnaryNot(new LinkEqual("owner", user)), new PropertyEqual("name", name))))), "IssueTag");
  }

  public static String getName(Entity wFolder) {
    // A missing name falls back to the IssueFolderImpl null-name placeholder.
    return PrimitiveAssociationSemantics.<String>get(wFolder, "name", String.class, jetbrains.youtrack.core.persistent.IssueFolderImpl.getNullName());
  }

}
