package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;

/**
 * A recorded change (entity "Event"): of what (link "target": the issue or one of its comments, which keeps its
 * events as children in link "events", so that they go with it), of which issue ("issue"), its kind ("type":
 * EventType, "category": the EventCategory), when ("timestamp"), the id of the marker of its origin ("origin"), and
 * for a changed field its name and its presentation before and after ("member", "oldValue", "newValue").
 */
public class EventImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Event";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(InMemoryEventType type, EventCategory category, Entity issue, Entity target, long timestamp, String _entityType_) {
    Entity event = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(event, "type", type.toPersistent());
    PrimitiveAssociationSemantics.set(event, "category", category.name(), String.class);
    DirectedAssociationSemantics.setToOne(event, "issue", issue);
    AggregationAssociationSemantics.createOneToMany(target, "events", "target", event);
    PrimitiveAssociationSemantics.set(event, "timestamp", timestamp, Long.class);
    return event;
  }

  /**
   * Records a change of the target (of the issue) in the transaction's events: a field (member, null for the
   * target as a whole) changed from one presentation to another (null: none).
   */
  public static Entity record(InMemoryEventType type, EventCategory category, Entity issue, Entity target, String member, String oldValue, String newValue, InMemoryTransactionEventsData data, EventMarker origin) {
    Entity event = ((EventImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(type, category, issue, target, data.getTimestamp(), __ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(event, "member", member, String.class);
    PrimitiveAssociationSemantics.set(event, "oldValue", oldValue, String.class);
    PrimitiveAssociationSemantics.set(event, "newValue", newValue, String.class);
    if (origin != null) {
      PrimitiveAssociationSemantics.set(event, "origin", (int) origin.getId(), Integer.class);
    }
    data.addCreatedEvent(type, issue, target, event);
    return event;
  }

  /**
   * The event as its readers see it (the issue's history, the notifications), read now; author is the user of the
   * transaction that made it.
   */
  public static Recorded read(Entity event, Entity author) {
    return new Recorded(AssociationSemantics.getToOne(event, "target"), author, (Long) PrimitiveAssociationSemantics.get(event, "timestamp", Long.class, null), EventCategory.valueOf((String) PrimitiveAssociationSemantics.get(event, "category", String.class, null)), InMemoryEventType.valueOf((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(event, "type"), "__ENUM_CONST_NAME__", String.class, null)), (String) PrimitiveAssociationSemantics.get(event, "member", String.class, null), (String) PrimitiveAssociationSemantics.get(event, "oldValue", String.class, null), (String) PrimitiveAssociationSemantics.get(event, "newValue", String.class, null));
  }

  public static class Recorded implements Event {
    private final Entity target;
    private final Entity author;
    private final long timestamp;
    private final EventCategory category;
    private final InMemoryEventType type;
    private final String member;
    private final String oldValue;
    private final String newValue;

    public Recorded(Entity target, Entity author, long timestamp, EventCategory category, InMemoryEventType type, String member, String oldValue, String newValue) {
      this.target = target;
      this.author = author;
      this.timestamp = timestamp;
      this.category = category;
      this.type = type;
      this.member = member;
      this.oldValue = oldValue;
      this.newValue = newValue;
    }

    public Entity getTarget() {
      return target;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public Entity getAuthor() {
      return author;
    }

    public EventCategory getCategory() {
      return category;
    }

    /**
     * The change in words, for a reader of mail.
     */
    public String describe() {
      if (category == EventCategory.COMMENT) {
        switch (type) {
          case ADD:
            return "Commented:\n" + newValue;
          case REMOVE:
            return "Deleted a comment:\n" + oldValue;
          default:
            return "Edited a comment:\n" + newValue;
        }
      }
      switch (type) {
        case ADD:
          return "Created: " + newValue;
        case REMOVE:
          return "Deleted: " + oldValue;
        default:
          return member + ": " + (oldValue == null ? "" : oldValue) + " -> " + (newValue == null ? "" : newValue);
      }
    }
  }
}
