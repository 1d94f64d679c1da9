// Stand-in for the maker's transient store: entity listeners, registered for an entity type (and its subtypes) or
// for one entity, called by flushing sessions in registration order. One per TransientEntityStoreImpl.
package jetbrains.teamsys.dnq.runtime.eventsCompat;

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventsMultiplexerLegacy {
  protected static Log log = LogFactory.getLog(EventsMultiplexerLegacy.class);

  public enum Phase {
    BEFORE_FLUSH, SYNC, AFTER_CONSTRAINTS, ASYNC
  }

  private static final class Registration {
    private final String entityType;
    private final EntityId entityId;
    private final IEntityListener listener;

    private Registration(String entityType, EntityId entityId, IEntityListener listener) {
      this.entityType = entityType;
      this.entityId = entityId;
      this.listener = listener;
    }
  }

  private final ModelMetaDataImpl modelMetaData;
  private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

  public EventsMultiplexerLegacy(ModelMetaDataImpl modelMetaData) {
    this.modelMetaData = modelMetaData;
  }

  public static EventsMultiplexerLegacy getInstance() {
    return TransientEntityStoreImpl.get().getEventsMultiplexer();
  }

  public void addListener(String entityType, IEntityListener listener) {
    registrations.add(new Registration(entityType, null, listener));
  }

  public void addListener(Entity entity, IEntityListener listener) {
    registrations.add(new Registration(null, entity.getId(), listener));
  }

  public static void removeListenerSafe(String entityType, IEntityListener listener) {
    if (ServiceLocator.isInited()) {
      getInstance().remove(entityType, null, listener);
    }
  }

  public static void removeListenerSafe(Entity entity, IEntityListener listener) {
    if (entity != null && ServiceLocator.isInited()) {
      getInstance().remove(null, entity.getId(), listener);
    }
  }

  private void remove(String entityType, EntityId entityId, IEntityListener listener) {
    registrations.removeIf(r -> r.listener == listener && Objects.equals(r.entityType, entityType) && Objects.equals(r.entityId, entityId));
  }

  /**
   * Calls the listeners of the changes for a phase of a flush; failures of Async listeners are only logged.
   */
  public void fire(Set<TransientEntityChange> changes, Phase phase) {
    for (TransientEntityChange change : changes) {
      TransientEntity entity = change.getTransientEntity();
      String type = entity.getType();
      for (Registration registration : registrations) {
        if (registration.entityId != null ? registration.entityId.equals(entity.getId()) : type != null && modelMetaData.isSubType(type, registration.entityType)) {
          if (phase == Phase.ASYNC) {
            try {
              call(registration.listener, change, phase);
            } catch (RuntimeException e) {
              log.error("Entity listener failed on " + change, e);
            }
          } else {
            call(registration.listener, change, phase);
          }
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void call(IEntityListener listener, TransientEntityChange change, Phase phase) {
    TransientEntity current = change.getTransientEntity();
    TransientEntity old = change.getSnapshotEntity();
    switch (change.getChangeType()) {
      case ADD:
        if (phase == Phase.SYNC) {
          listener.addedSync(current);
        } else if (phase == Phase.AFTER_CONSTRAINTS) {
          listener.addedSyncAfterConstraints(current);
        } else if (phase == Phase.ASYNC) {
          listener.addedAsync(current);
        }
        break;
      case UPDATE:
        if (phase == Phase.SYNC) {
          listener.updatedSync(old, current);
        } else if (phase == Phase.AFTER_CONSTRAINTS) {
          listener.updatedSyncAfterConstraints(old, current);
        } else if (phase == Phase.ASYNC) {
          listener.updatedAsync(old, current);
        }
        break;
      default:
        if (phase == Phase.BEFORE_FLUSH) {
          listener.removedSyncBeforeFlush(current);
        } else if (phase == Phase.SYNC) {
          listener.removedSync(current);
        } else if (phase == Phase.AFTER_CONSTRAINTS) {
          listener.removedSyncAfterConstraints(current);
        } else {
          // saved: only the state before the transaction is left to read
          listener.removedAsync(old);
        }
    }
  }
}
