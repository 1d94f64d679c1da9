/*
 * Listens for updates on a request entity and passes to a hook the first newly linked saved query
 * that is hidden and has the given query text. unsubscribe detaches the listener from that
 * request.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class HiddenQueryListener extends EntityAdapter<Entity> {
  private final Entity request;
  private String query;
  private _FunctionTypes._void_P1_E0<? super Entity> hook;

  public HiddenQueryListener(Entity request, String query, _FunctionTypes._void_P1_E0<? super Entity> hook) {
    this.request = request;
    this.query = query;
    this.hook = hook;
  }

  @Override
  public void updatedSync(Entity old, Entity current) {
    // Only links added to "savedQueries" in this update are searched, so queries linked earlier
    // never trigger the hook.
    Entity sq = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getAddedLinks((TransientEntity) old, "savedQueries"), "SavedQuery", new And(new PropertyEqual("hidden", true), new PropertyEqual("query", query))));
    // The hook runs at most once per update and not at all when nothing matches.
    if (!EntityOperations.equals(sq, null)) {
      hook.invoke(sq);
    }
  }

  public void unsubscribe() {
    // Skipped when there is no request entity.
    if (!EntityOperations.equals(request, null))
      EventsMultiplexerLegacy.removeListenerSafe(request, this);
  }
}
