/*
 * Pairs a comment entity with its list of related events in a two-slot tuple. comment maps to slot
 * 0 and relatedEvents to slot 1; the one-argument forms pass a value to the slot, and the
 * no-argument forms read it.
 */
package jetbrains.charisma.smartui.comments;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.youtrack.api.events.Event;

public class CommentWithEvent extends MultiTuple._2<Entity, List<Event>> {

  public CommentWithEvent() {
  }

  public CommentWithEvent(Entity comment, List<Event> relatedEvents) {
    super(new Object[]{comment, relatedEvents});
  }

  public Entity comment(Entity value) {
    return super._0(value);
  }

  public List<Event> relatedEvents(List<Event> value) {
    return super._1(value);
  }

  public Entity comment() {
    return super._0();
  }

  public List<Event> relatedEvents() {
    return super._1();
  }

  /**
   * Copies both slots from a matching tuple through assign and returns this type for chaining.
   */
  public CommentWithEvent assignFrom(Tuples._2<Entity, List<Event>> from) {
    return ((CommentWithEvent) super.assign(from));
  }
}
