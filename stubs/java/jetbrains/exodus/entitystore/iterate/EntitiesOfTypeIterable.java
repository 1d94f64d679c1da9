// Stand-in for the maker's entity store: the entities of exactly one type, seen in a transaction.
package jetbrains.exodus.entitystore.iterate;

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

public class EntitiesOfTypeIterable extends EntityIterableBase {
  private final TransientSessionImpl txn;
  private final int entityTypeId;

  public EntitiesOfTypeIterable(PersistentStoreTransaction txn, int entityTypeId) {
    this.txn = (TransientSessionImpl) txn;
    this.entityTypeId = entityTypeId;
  }

  protected List<Entity> toList() {
    return txn.getStore().getAllOfTypeId(entityTypeId);
  }
}
