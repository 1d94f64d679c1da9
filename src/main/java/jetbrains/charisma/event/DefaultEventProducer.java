/*
 * Publishes the events of a saved transaction in two steps on the same thread. produce reads each
 * created event into an EventImpl.Recorded, adds it to the issue's list in the merge provider, and
 * buffers it by issue through sendData. publishMessages then drains that thread-local buffer and
 * mails each follower of each issue once, with only the changes the follower may read. sendData
 * must run before publishMessages on that thread, because publishMessages clears the buffer.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import jetbrains.charisma.context.StatefulContext;
import jetbrains.charisma.notifications.mail.MailingServiceProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserFields;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.notifications.MailSendListenerFactory;
import jetbrains.youtrack.api.notifications.MailingService;
import jetbrains.youtrack.api.security.IssueCommentSecurityService;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.security.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.javamail.MimeMessageHelper;

import webr.framework.controller.CentralManager;

/**
 * Bean "eventProducer": when a transaction is saved, hands the events it recorded to the readers of events (bean
 * eventMergeProvider) and mails the changes of each issue to the users who follow it: its watchers (the issue is in
 * their star tag), its reporter and its assignees. Not to the author of the changes, nor to the guest, banned users,
 * users without an address or who turned mail off in their notification profile; each gets the changes he may
 * read. Mail goes out only while SMTP is enabled in the settings (entity notificationsConfig).
 */
public class DefaultEventProducer implements EventProducer {
  /**
   * Static, so the mail callbacks can log after mail() has returned.
   */
  protected static Log log = LogFactory.getLog(DefaultEventProducer.class);

  // the events of the thread's transaction not yet published, by issue
  private final ThreadLocal<Map<EntityId, List<EventImpl.Recorded>>> unpublished = new ThreadLocal<Map<EntityId, List<EventImpl.Recorded>>>();

  /**
   * Each execution holds one issue and its (type, event entity) pairs, so every event is read and
   * handed on under its own issue.
   */
  public void produce(InMemoryTransactionEventsData inMemoryData, StatefulContext context) {
    DefaultEventMergeProvider merger = (DefaultEventMergeProvider) ServiceLocator.getBean("eventMergeProvider");
    for (EventExecutionData execution : inMemoryData.getState().values()) {
      for (Pair<InMemoryEventType, Entity> created : execution.events) {
        // All events get the transaction's author, so every event buffered for one transaction has
        // the same author.
        EventImpl.Recorded event = EventImpl.read(created.getSecond(), inMemoryData.getAuthor());
        merger.addEvent(execution.issue, event);
        // sendData keeps only the issue id and the event; the event id and type name are passed
        // but not stored.
        sendData(created.getSecond().getId(), execution.issue.getId(), created.getFirst().name(), event);
      }
    }
    // Mails are sent once all events are buffered, so a user gets one mail per issue, not one per
    // change.
    publishMessages(context);
  }

  /**
   * Builds the buffer lazily. The LinkedHashMap keeps issues in the order their first event came,
   * and each list keeps its events in call order. The object must be an EventImpl.Recorded, or the
   * cast fails.
   */
  public void sendData(EntityId eventId, EntityId issueId, String type, Object object) {
    Map<EntityId, List<EventImpl.Recorded>> events = unpublished.get();
    if (events == null) {
      events = new LinkedHashMap<EntityId, List<EventImpl.Recorded>>();
      unpublished.set(events);
    }
    List<EventImpl.Recorded> issueEvents = events.get(issueId);
    if (issueEvents == null) {
      issueEvents = new ArrayList<EventImpl.Recorded>();
      events.put(issueId, issueEvents);
    }
    issueEvents.add((EventImpl.Recorded) object);
  }

  public void publishMessages(StatefulContext context) {
    Map<EntityId, List<EventImpl.Recorded>> events = unpublished.get();
    // The buffer is removed before the SMTP check, so events are dropped while mail is off and
    // never carry over into the next transaction on this thread.
    unpublished.remove();
    if (events == null || !((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null))) {
      return;
    }
    for (Map.Entry<EntityId, List<EventImpl.Recorded>> issueEvents : events.entrySet()) {
      // The issue is looked up again by id in the current session.
      Entity issue = DnqUtils.getCurrentTransientSession().getEntity(issueEvents.getKey());
      for (Entity user : getFollowers(issue)) {
        List<EventImpl.Recorded> readable = getReadableChanges(issueEvents.getValue(), issue, user);
        if (!(readable.isEmpty())) {
          mail(issue, user, readable);
        }
      }
    }
  }

  /**
   * Collects the reporter, the assignees and the owners of the issue's star tags. The
   * LinkedHashSet mails a user who is, for example, both reporter and watcher only once. Removing
   * null drops a missing reporter or tag owner.
   */
  private Set<Entity> getFollowers(Entity issue) {
    Set<Entity> users = new LinkedHashSet<Entity>();
    users.add(AssociationSemantics.getToOne(issue, "reporter"));
    users.addAll(((UserFields) ServiceLocator.getBean("userFields")).getIssueAssignees(issue));
    StarService stars = (StarService) ServiceLocator.getBean("starService");
    for (Entity tag : AssociationSemantics.getToMany(issue, "tags")) {
      if (stars.isStar(tag)) {
        users.add(AssociationSemantics.getToOne(tag, "owner"));
      }
    }
    users.remove(null);
    return users;
  }

  // the changes made by others that the user may read, if he gets mail about the issue
  private List<EventImpl.Recorded> getReadableChanges(List<EventImpl.Recorded> events, Entity issue, Entity user) {
    // Checks on the user come first and return an empty list, which means no mail: guest, banned,
    // no address, mail turned off in the profile, or no read access to the issue.
    UserImpl users = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
    String email = (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
    if (users.isGuest(user) || users.isBanned(user) || email == null || email.length() == 0 || !(((UserProfileService) ServiceLocator.getBean("userProfileService")).getNotificationsProfile(user).isEmailNotificationsEnabled()) || !(((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(issue, Operation.READ, user))) {
      return Collections.emptyList();
    }
    List<EventImpl.Recorded> result = new ArrayList<EventImpl.Recorded>();
    for (EventImpl.Recorded event : events) {
      if (!(EntityOperations.equals(event.getAuthor(), user)) && (event.getCategory() != EventCategory.COMMENT || ((IssueCommentSecurityService) ServiceLocator.getBean("issueCommentSecurityService")).isAccessible(event.getTarget(), Operation.READ, user))) {
        result.add(event);
      }
    }
    return result;
  }

  private void mail(Entity issue, Entity user, List<EventImpl.Recorded> events) {
    IssueImpl issues = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    final String id = issues.getId(issue);
    // Every event in the list shares one author (see produce), so the first one names it; a null
    // author gives the plain heading "Changes".
    Entity author = events.get(0).getAuthor();
    StringBuilder text = new StringBuilder();
    // Body: the id and summary, the URL, a blank line, the heading, then each event's describe()
    // text after a blank line.
    text.append(id).append(" ").append((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)).append('\n');
    text.append(issues.getUrl(issue)).append("\n\n");
    text.append(EntityOperations.equals(author, null) ? "Changes" : "Changes by " + ((UserImpl) DnqUtils.getPersistentClassInstance(author, "User")).getVisibleName(author)).append(":\n");
    for (EventImpl.Recorded event : events) {
      text.append('\n').append(event.describe()).append('\n');
    }
    final String recipient = (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
    try {
      MailingService mailingService = MailingServiceProvider.getMailingService();
      MimeMessageHelper message = mailingService.createMimeMessageHelper();
      message.setTo(recipient);
      message.setSubject("[" + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + "] " + id + " " + PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
      message.setText(text.toString());
      Map<String, String> headers = new LinkedHashMap<String, String>();
      headers.put("X-YouTrack-Issue", id);
      // The listener logs a success at info level and a failed send at warn level.
      mailingService.send(message, headers, ((MailSendListenerFactory) ServiceLocator.getBean("mailSendListenerFactory")).createContainerAwareListener(new _FunctionTypes._void_P1_E0<String[]>() {
        public void invoke(String[] recipients) {
          if (log.isInfoEnabled()) {
            log.info("Changes of " + id + " mailed to " + recipient);
          }
        }
      }, new _FunctionTypes._void_P1_E0<Exception>() {
        public void invoke(Exception e) {
          if (log.isWarnEnabled()) {
            log.warn("Changes of " + id + " not mailed to " + recipient + ": " + e.getMessage());
          }
        }
      }));
    } catch (MessagingException e) {
      // A failure to build the message is logged, not thrown, so mailing the remaining followers
      // goes on.
      if (log.isErrorEnabled()) {
        log.error("Can't write the notification to " + recipient, e);
      }
    }
  }
}
