/*
 * Checks that changes to an issue are recorded as events and mailed to its watchers. It also
 * checks that events are grouped in the issue's history after the comment that precedes them. Each
 * step runs either in inTransaction or as the acting user through TestData.asUser. Results are
 * read back in fresh transactions. Mail is awaited from the shared mailbox with a timeout. The
 * three tests cover the recorded history and mail, the watchers who must get nothing, and the
 * events left after a comment is deleted.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;
import java.util.List;

import jetbrains.charisma.RunningProgram;
import jetbrains.charisma.TestData;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWithEvent;
import jetbrains.charisma.smartui.comments.WithRelatedEvents;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.Test;

public class EventIssueListenerTest extends RunningProgram {

  @Test
  public void changesOfAnIssueAreRecordedAndMailedToItsWatchers() throws Exception {
    // The array order matters to the lines below: the project is at 0, the reporter at 1 and the
    // watcher at 2.
    final Entity[] made = inTransaction(() -> new Entity[]{TestData.project("EVA"), TestData.user("eva.reporter", "eva.reporter@127.0.0.1"), TestData.user("eva.watcher", "eva.watcher@127.0.0.1")});
    final Entity reporter = made[1];
    final Entity watcher = made[2];
    // The reporter creates the issue; as the first issue of project EVA it is the EVA-1 looked for
    // in the mail.
    final Entity issue = TestData.asUser(reporter, () -> TestData.issue(made[0], "Crash on start", reporter));
    TestData.asUser(watcher, () -> {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).watch(watcher, issue);
      return null;
    });
    // The comment is posted before both changes, so the history ties the changes to this comment.
    TestData.asUser(reporter, () -> TestData.comment(issue, reporter, "Happens on every start"));
    TestData.asUser(reporter, () -> {
      PrimitiveAssociationSemantics.set(issue, "summary", "Crash on every start", String.class);
      Entity priority = CustomFieldPrototypeImpl.find("Priority");
      // The project's Priority field is picked out of the project's fields by its prototype; that
      // field's bundle holds the value Critical.
      Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(made[0], "fields"), "ProjectCustomField", new LinkEqual("prototype", priority)));
      Entity critical = ((BundleImpl) DnqUtils.getPersistentClassInstance(null, "Bundle")).findValue("Critical", AssociationSemantics.getToOne(field, "bundle"));
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(priority, "CustomFieldPrototype")).setValue(issue, critical, priority);
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).update(issue);
      // Both changes are made in one block, yet the history below shows them as two separate
      // events.
      return null;
    });

    // the issue's history: the comment with the change made after it
    List<CommentWithEvent> history = inTransaction(() -> WithRelatedEvents.getCommentsWithEventsTail(issue, 10));
    Assert.assertEquals(1, history.size());
    // One comment entry carries two related events: the summary change at index 0 and the priority
    // change at index 1.
    Assert.assertEquals(2, history.get(0).relatedEvents().size());
    EventImpl.Recorded change = (EventImpl.Recorded) history.get(0).relatedEvents().get(0);
    Assert.assertEquals(issue, change.getTarget());
    Assert.assertEquals(reporter, change.getAuthor());
    Assert.assertEquals("summary: Crash on start -> Crash on every start", change.describe());
    EventImpl.Recorded fieldChange = (EventImpl.Recorded) history.get(0).relatedEvents().get(1);
    Assert.assertEquals("Priority: No Priority -> Critical", fieldChange.describe());
    // assertSame: the merge provider's last event is the very object of the priority change, not
    // an equal copy.
    Assert.assertSame(fieldChange, ((EventMergeProvider) ServiceLocator.getBean("eventMergeProvider")).getLastEvent());
    // stored: the issue reported, the comment, the changes of the summary and the priority
    Assert.assertEquals(4, (int) inTransaction(() -> QueryOperations.getSize(QueryOperations.query(null, "Event", new LinkEqual("issue", issue)))));

    // the watcher reads both changes in his mail; the reporter made them and gets none
    Assert.assertNotNull(mailbox.await("eva.watcher@127.0.0.1", "Happens on every start", 10000));
    // This mail is examined for the sender taken from the settings, the summary change and the
    // issue id.
    String mail = mailbox.await("eva.watcher@127.0.0.1", "Priority: No Priority -> Critical", 10000);
    Assert.assertNotNull(mail);
    Assert.assertTrue(mail, mail.contains("From: " + MAIL_FROM));
    Assert.assertTrue(mail, mail.contains("summary: Crash on start -> Crash on every start"));
    Assert.assertTrue(mail, mail.contains("EVA-1"));
    Assert.assertTrue(mailbox.to("eva.reporter@127.0.0.1").isEmpty());
  }

  @Test
  public void watchersGetNoMailWhenTheyTurnedItOffNorCommentsTheyMayNotRead() throws Exception {
    final Entity[] users = inTransaction(() -> {
      Entity quiet = TestData.user("evc.quiet", "evc.quiet@127.0.0.1");
      // Email notifications are disabled on the profile before this user watches the issue.
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(quiet, "profile"), "disableEmailNotifications", true, Boolean.class);
      return new Entity[]{TestData.user("evc.reporter", "evc.reporter@127.0.0.1"), TestData.user("evc.watcher", "evc.watcher@127.0.0.1"), quiet};
    });
    final Entity project = inTransaction(() -> TestData.project("EVC"));
    final Entity issue = TestData.asUser(users[0], () -> TestData.issue(project, "Export fails", users[0]));
    for (final Entity watcher : new Entity[]{users[1], users[2]}) {
      TestData.asUser(watcher, () -> {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).watch(watcher, issue);
        return null;
      });
    }
    TestData.asUser(users[0], () -> {
      Entity secret = TestData.comment(issue, users[0], "Secret note");
      ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(secret, "IssueComment")).setPermitted(Collections.<Entity>emptyList(), Collections.singletonList(users[0]), secret);
      // The public comment is posted after the secret one. The watcher's mail about it is checked
      // for any trace of the secret text.
      return TestData.comment(issue, users[0], "Public note");
    });

    String mail = mailbox.await("evc.watcher@127.0.0.1", "Public note", 10000);
    Assert.assertNotNull(mail);
    Assert.assertFalse(mail, mail.contains("Secret note"));
    // The wait here is only one second: a wait for mail that should not come always runs to its
    // full timeout.
    Assert.assertNull(mailbox.await("evc.quiet@127.0.0.1", "EVC-1", 1000));
  }

  @Test
  public void theEventsOfACommentGoWithIt() throws Exception {
    final Entity[] made = inTransaction(() -> {
      Entity reporter = TestData.user("evb.reporter", "evb.reporter@127.0.0.1");
      return new Entity[]{TestData.issue(TestData.project("EVB"), "Wrong colour", reporter), reporter};
    });
    final Entity comment = TestData.asUser(made[1], () -> TestData.comment(made[0], made[1], "Should be blue"));
    // Posting the comment records one event on the comment itself.
    Assert.assertEquals(1, (int) inTransaction(() -> QueryOperations.getSize(AssociationSemantics.getToMany(comment, "events"))));

    TestData.asUser(made[1], () -> {
      ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).deletePermanently(comment);
      return null;
    });
    // After the permanent delete, the issue keeps a single event: the one from its creation. The
    // comment's event went away with the comment.
    Assert.assertEquals(1, (int) inTransaction(() -> QueryOperations.getSize(QueryOperations.query(null, "Event", new LinkEqual("issue", made[0])))));
  }
}
