/*
 * On a user merge, moves the removed user's watch rules to the merge target, unless the target is
 * a guest. A rule on a watch folder that the target already watches is combined through
 * WatchRuleImpl.merge. Any other rule is re-owned by setting its owner to the target. Deletion
 * does nothing here.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.watchFolder.WatchRuleImpl;

public class WatchRuleUserMergeHandler implements UserMergeHandler {
  public void userMerged(Entity remove, Entity mergeInto) {
    if (!((UserImpl)DnqUtils.getPersistentClassInstance(mergeInto, "User")).isGuest(mergeInto)) {
      for (Entity wr : Sequence.<Entity>fromIterable(((Iterable<Entity>)AssociationSemantics.getToMany(remove, "watchRules")))) {
        // Looks up the target's first rule on the same watch folder, which decides between merging
        // the rule and re-owning it.
        Entity myWr = QueryOperations.getFirst(QueryOperations.query(((Iterable<Entity>)AssociationSemantics.getToMany(mergeInto, "watchRules")), "WatchRule", new LinkEqual("watchFolder", ((Entity)AssociationSemantics.getToOne(wr, "watchFolder")))));
        if (!EntityOperations.equals(myWr, null)) {
          ((WatchRuleImpl)((WatchRuleImpl)DnqUtils.getPersistentClassInstance(myWr, "WatchRule"))).merge(wr, myWr);
        } else {
          UndirectedAssociationSemantics.setManyToOne(mergeInto, "watchRules", "owner", wr);
        }
      }
    }
  }

  public void userDeleted(Entity user, Entity replacement) {
  }

  public Integer priority() {
    return 10000;
  }
}
