package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWithEvent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

/**
 * Bean "eventMergeProvider": shows the events of an issue with its comments. Events are recorded with
 * addEvent (by the producer of events), kept per issue in memory. The changes shown with a comment are those of the
 * issue and its attachments (the events of comments are the comments themselves).
 */
public class DefaultEventMergeProvider implements EventMergeProvider {
  private final long mergeIdleTime = 60 * 1000L;
  private final Map<Entity, List<Event>> eventsByIssue = new ConcurrentHashMap<Entity, List<Event>>();
  private volatile Event lastEvent;

  public long getMergeIdleTime() {
    return mergeIdleTime;
  }

  public void addEvent(Entity issue, Event event) {
    List<Event> events = eventsByIssue.computeIfAbsent(issue, i -> Collections.synchronizedList(new ArrayList<Event>()));
    events.add(event);
    lastEvent = event;
  }

  public Event getLastEvent() {
    return lastEvent;
  }

  public Iterable<CommentWithEvent> getReverseCommentsWithEvents(Entity issue) {
    List<Event> events = eventsByIssue.get(issue);
    List<CommentWithEvent> result = new ArrayList<CommentWithEvent>();
    for (Entity comment : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue)) {
      long created = (Long) PrimitiveAssociationSemantics.get(comment, "created", Long.class, null);
      List<Event> related = new ArrayList<Event>();
      if (events != null) {
        synchronized (events) {
          for (Event event : events) {
            if (event.getTimestamp() >= created && event.getTimestamp() <= created + mergeIdleTime && !(DnqUtils._instanceOf(event.getTarget(), "BaseComment"))) {
              related.add(event);
            }
          }
        }
      }
      result.add(0, new CommentWithEvent(comment, related));
    }
    return result;
  }
}
