/*
 * Defines the issue-event session listener: it holds one current event marker, supplies a current
 * time, and can mark threads to skip. transactionalNew runs a supplied no-argument function that
 * returns an entity. The listener also receives the session callbacks of the interface it extends.
 */
package jetbrains.charisma.event;

import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IEventIssueListener extends TransientStoreSessionListener {
  @Nullable
  public EventMarker getCurrentMarkerAdded();

  public void addCurrentEventMarker(@NotNull EventMarker eventMarker);

  public void removeCurrentEventMarker();

  public long getCurrentTime();

  public void addIgnoreThread();

  public void removeIgnoreThread();

  public Entity transactionalNew(@NotNull _FunctionTypes._return_P0_E0<? extends Entity> action);
}
