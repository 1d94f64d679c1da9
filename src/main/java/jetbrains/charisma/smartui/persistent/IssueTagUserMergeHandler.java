/*
 * Hands a user's issue tags on to another user when the first user is deleted or merged. Both
 * entry points choose the receiver first: the given user, or the deletedUser bean when that user
 * is a guest. On deletion, and on a merge into a guest, tags with no share group are deleted
 * before anything moves. reassignTags then moves each explicit tag to the receiver, renaming it
 * when the name clashes.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.charisma.persistence.user.UserImpl;

public class IssueTagUserMergeHandler implements UserMergeHandler {

  public void userDeleted(final Entity oldUser, final Entity successor) {
    deleteNonSharedTags(oldUser);
    reassignTags(oldUser, ((UserImpl) DnqUtils.getPersistentClassInstance(successor, "User")).isGuest(successor) ? (Entity) ServiceLocator.getBean("deletedUser") : successor);
  }

  public void userMerged(Entity fromUser, Entity intoUser) {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(intoUser, "User")).isGuest(intoUser)) {
      deleteNonSharedTags(fromUser);
      reassignTags(fromUser, (Entity) ServiceLocator.getBean("deletedUser"));
    } else {
      reassignTags(fromUser, intoUser);
    }
  }

  /**
   * A tag counts as not shared when its share group equals null, and such tags are removed
   * outright rather than handed on.
   */
  private void deleteNonSharedTags(Entity user) {
    Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(user, "tags"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).getShareGroup(it), null);
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
  }

  /**
   * Only tags that their IssueTag class reports as explicit are moved; the others keep their
   * owner. If the receiver already has a tag with the same name, the moved tag is renamed first;
   * for example, 'bugs' coming from login 'u1' becomes 'bugs_from_u1'.
   */
  private void reassignTags(Entity fromUser, final Entity intoUser) {
    Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(fromUser, "tags"))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity tag) {
        if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).isExplicit(tag)) {
          if (!QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(intoUser, "tags"), "IssueTag", new PropertyEqual("name", PrimitiveAssociationSemantics.<String>get(tag, "name", String.class, IssueFolderImpl.getNullName()))))) {
            PrimitiveAssociationSemantics.set(tag, "name", PrimitiveAssociationSemantics.<String>get(tag, "name", String.class, IssueFolderImpl.getNullName()) + "_from_" + PrimitiveAssociationSemantics.<String>get(fromUser, "login", String.class, "<no user>"), String.class);
          }
          UndirectedAssociationSemantics.setManyToOne(intoUser, "tags", "owner", tag);
        }
      }
    });
  }

  /**
   * Returns a fixed priority of 10000, the same value that SearchRequestUserMergeHandler returns.
   */
  public Integer priority() {
    return 10000;
  }

}
