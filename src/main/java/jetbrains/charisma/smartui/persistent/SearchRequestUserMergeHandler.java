/*
 * Moves saved queries from one user's search request to another user's when a user is merged or
 * deleted. A guest target is replaced by the deletedUser bean before anything moves. Deletion
 * first removes the old user's saved queries that have no share group, and then merges whatever
 * remains into deletedUser.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.charisma.persistence.user.UserImpl;

public class SearchRequestUserMergeHandler implements UserMergeHandler {

  public void userMerged(Entity fromUser, Entity intoUser) {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(intoUser, "User")).isGuest(intoUser)) {
      intoUser = (Entity) ServiceLocator.getBean("deletedUser");
    }
    final Entity destRequest = AssociationSemantics.<Entity>getToOne(intoUser, "searchRequest");
    // Collects the names of the target's saved queries, which are used to spot a name clash for
    // each incoming query.
    final Iterable<String> destQueryNames = Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(destRequest, "savedQueries"))).select(new ISelector<Entity, String>() {
      public String select(Entity q) {
        return PrimitiveAssociationSemantics.<String>get(q, "name", String.class, IssueFolderImpl.getNullName());
      }
    });
    Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(AssociationSemantics.<Entity>getToOne(fromUser, "searchRequest"), "savedQueries"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity query) {
        // When the names clash, both queries are kept only if they differ: different query text,
        // or a custom order on either side, moves the incoming query under a suffixed name, so
        // 'Open' from login 'u1' becomes 'Open_from_u1'. An identical query with no custom order
        // on either side is not moved and stays attached to the source request.
        if (Sequence.fromIterable(destQueryNames).contains(PrimitiveAssociationSemantics.<String>get(query, "name", String.class, IssueFolderImpl.getNullName()))) {
          final Entity existingQuery = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(destRequest, "savedQueries"), "SavedQuery", new PropertyEqual("name", PrimitiveAssociationSemantics.<String>get(query, "name", String.class, IssueFolderImpl.getNullName()))));
          if (!PrimitiveAssociationSemantics.<String>get(existingQuery, "query", String.class, null).equals(PrimitiveAssociationSemantics.<String>get(query, "query", String.class, null)) || SpecialFolders.hasCustomOrder(existingQuery) || SpecialFolders.hasCustomOrder(query)) {
            AggregationAssociationSemantics.setManyToOne(destRequest, "savedQueries", "searchRequest", query);
            PrimitiveAssociationSemantics.set(query, "name", PrimitiveAssociationSemantics.<String>get(query, "name", String.class, IssueFolderImpl.getNullName()) + "_from_" + PrimitiveAssociationSemantics.<String>get(fromUser, "login", String.class, "<no user>"), String.class);
          }
        } else {
          // With no name clash, the query is moved to the target's search request unchanged.
          AggregationAssociationSemantics.setManyToOne(destRequest, "savedQueries", "searchRequest", query);
        }
      }
    });
  }

  public void userDeleted(Entity oldUser, Entity successor) {
    // Saved queries that have a share group survive this step and are handed to deletedUser by the
    // merge call below; queries with no share group are removed here.
    Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(AssociationSemantics.<Entity>getToOne(oldUser, "searchRequest"), "savedQueries"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).getShareGroup(it), null);
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
    userMerged(oldUser, (Entity) ServiceLocator.getBean("deletedUser"));
  }

  /**
   * Returns a fixed priority of 10000, the same value that IssueTagUserMergeHandler returns.
   */
  public Integer priority() {
    return 10000;
  }

}
