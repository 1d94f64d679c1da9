// Stand-in for the maker's entity store: the entities of one type that have a given link, seen in a transaction.
package jetbrains.exodus.entitystore.iterate;

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

public class EntitiesWithLinkIterable extends EntityIterableBase {
  private final TransientSessionImpl txn;
  private final int entityTypeId;
  private final int linkId;

  public EntitiesWithLinkIterable(PersistentStoreTransaction txn, int entityTypeId, int linkId) {
    this.txn = (TransientSessionImpl) txn;
    this.entityTypeId = entityTypeId;
    this.linkId = linkId;
  }

  protected List<Entity> toList() {
    String linkName = txn.getStore().getPersistentStore().getLinkName(linkId);
    List<Entity> result = new ArrayList<Entity>();
    for (Entity entity : txn.getStore().getAllOfTypeId(entityTypeId)) {
      if (entity.getLinks(linkName).getFirst() != null) {
        result.add(entity);
      }
    }
    return result;
  }
}
