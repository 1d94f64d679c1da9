/*
 * Holds a byte id and makes itself the current event marker on the shared issue-event listener
 * bean, or clears it. add() first reads the marker already held. If one is there and warn logging
 * is on, it logs both ids before replacing it. remove() clears whatever marker is current, even if
 * it is not this one.
 */
package jetbrains.charisma.event;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventMarker {
  protected static Log log = LogFactory.getLog(EventMarker.class);

  private byte id;

  public void setId(byte id) {
    this.id = id;
  }

  public byte getId() {
    return id;
  }

  public void add() {
    // The bean is fetched by name on every call, so add() and remove() always reach the listener
    // registered at call time.
    EventMarker replacedMarker = ((IEventIssueListener)ServiceLocator.getBean("eventIssueListener")).getCurrentMarkerAdded();
    if(replacedMarker != null && log.isWarnEnabled()) {
      log.warn("Possible conflict of event markers, replaced marker: " + replacedMarker.getId() + "  substituted marker: " + getId());
    }
    ((IEventIssueListener)ServiceLocator.getBean("eventIssueListener")).addCurrentEventMarker(this);
  }

  public void remove() {
    ((IEventIssueListener)ServiceLocator.getBean("eventIssueListener")).removeCurrentEventMarker();
  }
}
