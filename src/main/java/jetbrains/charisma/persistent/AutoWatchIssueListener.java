/*
 * Makes users watch issues they touched, just before each session flush. A user who adds a vote,
 * the user recorded as updatedBy on an issue whose updated property changed, and the author of a
 * new comment are each watched. Each case is gated by the matching auto-watch option in that
 * user's notification profile, and reporters and assignees are never added. A per-thread session
 * marker keeps one session from being processed twice, and a per-thread flag, or the rule engine's
 * ignore-thread state, switches the feature off for the calling thread.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserFields;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoWatchIssueListener implements TransientStoreSessionListener {

  /**
   * Marker compared by identity; only this object stored in ignoreThreads disables auto-watch.
   */
  private static final Object IGNORE_FLAG = new Object();

  private final ThreadLocal<Object> ignoreThreads = new ThreadLocal<Object>();
  /**
   * Session already handled on this thread; it is cleared after constraints pass or fail, or when
   * processing throws.
   */
  private final ThreadLocal<TransientStoreSession> threadCurrentSession = new ThreadLocal<TransientStoreSession>();

  @Deprecated
  public void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
    threadCurrentSession.remove();
  }

  public void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> violations) {
    threadCurrentSession.remove();
  }

  /**
   * Skips a session that this thread has already recorded, so a repeated flush of it does not
   * watch again. Removals and newly added issues are ignored, and the first draft issue met ends
   * the whole pass, leaving later changes unprocessed.
   */
  public void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
    if (isAutowatchDisabled()) {
      return;
    }
    if (threadCurrentSession.get() == session) {
      return;
    }
    try {
      threadCurrentSession.set(session);
      for (TransientEntityChange change : changes) {
        if (change.getChangeType().equals(EntityChangeType.REMOVE)) {
          continue;
        }
        TransientEntity entity = change.getTransientEntity();
        if (DnqUtils._instanceOf(entity, "Issue")) {

          if (change.getChangeType().equals(EntityChangeType.ADD)) {
            continue;
          }

          Entity issue = DnqUtils.cast(entity, "Issue");
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
            return;
          }

          // Counts only when the snapshot shows voters added, not just removed; the watcher is the
          // current user, not a voter taken from the change.
          if (EntityOperations.hasChanges(((TransientEntity) issue), "voters") && !(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks(((TransientEntity) DnqUtils.cast(change.getSnapshotEntity(), "Issue")), "voters")))) {
            watchIssueOnVotesChange(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issue);
          }
          if (EntityOperations.hasChanges(((TransientEntity) issue), "updated")) {
            watchIssueOnUpdate(AssociationSemantics.getToOne(issue, "updatedBy"), issue);
          }

        } else if (DnqUtils._instanceOf(entity, "IssueComment")) {
          // Only newly added comments trigger a watch; edits and other changes to comments are
          // skipped.
          if (!(change.getChangeType().equals(EntityChangeType.ADD))) continue;
          Entity comment = DnqUtils.cast(entity, "IssueComment");
          if (change.getChangeType().equals(EntityChangeType.ADD)) {
            watchIssueOnNewCommenrt(AssociationSemantics.getToOne(comment, "author"), AssociationSemantics.getToOne(comment, "issue"));
          }
        }
      }
    } catch (RuntimeException exception) {
      // Clears the marker before rethrowing so that a later flush of the same session on this
      // thread is not skipped.
      threadCurrentSession.remove();
      throw exception;
    }
  }

  private void watchIssueOnVotesChange(Entity watcher, Entity i) {
    if (((UserProfileService) ServiceLocator.getBean("userProfileService")).getNotificationsProfile(watcher).isAutoWatchOnVote()) {
      watch(watcher, i);
    }
  }

  private void watchIssueOnUpdate(Entity updater, Entity i) {
    if (((UserProfileService) ServiceLocator.getBean("userProfileService")).getNotificationsProfile(updater).isAutoWatchOnUpdate()) {
      watch(updater, i);
    }
  }

  private void watchIssueOnNewCommenrt(Entity updater, Entity i) {
    if (((UserProfileService) ServiceLocator.getBean("userProfileService")).getNotificationsProfile(updater).isAutoWatchOnComment()) {
      watch(updater, i);
    }
  }

  /**
   * Leaves out the reporter and current assignees of the issue; anyone else is added as a watcher
   * through IssueImpl.watch.
   */
  private void watch(Entity updater, Entity issue) {
    if (!EntityOperations.equals(updater, AssociationSemantics.getToOne(issue, "reporter")) && !QueryOperations.contains(((UserFields) ServiceLocator.getBean("userFields")).getIssueAssignees(issue), updater)) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).watch(updater, issue);
    }
  }

  public void flushed(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
  }

  private boolean isAutowatchDisabled() {
    return ((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread() || isIgnoreThread();
  }

  private boolean isIgnoreThread() {
    return ignoreThreads.get() == IGNORE_FLAG;
  }

  /**
   * Disables auto-watch on the calling thread until removeIgnoreThread is called; calls should be
   * paired because the flag lives in a ThreadLocal.
   */
  public void addIgnoreThread() {
    ignoreThreads.set(IGNORE_FLAG);
  }

  public void removeIgnoreThread() {
    ignoreThreads.remove();
  }
}
