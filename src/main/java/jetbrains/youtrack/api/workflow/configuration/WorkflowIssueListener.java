/*
 * Runs before the constraint checks of a flush and untags newly resolved issues from the tags
 * whose owners chose that rule. The untagging itself changes entities inside the flush. So a
 * thread-local marks the session being handled, and a nested call for the same session returns at
 * once. Each later flush callback clears the mark, so the next flush on the thread is handled
 * again.
 */
package jetbrains.youtrack.api.workflow.configuration;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;
import jetbrains.youtrack.core.watchFolder.RuleType;

/**
 * Bean "workflowIssueListener": the workflow rules that run when issues change, before the flush checks them,
 * unless the thread is ignored by the rule engine. The rule the program has: an issue that becomes resolved
 * leaves the tags whose owners asked for it (RuleType.UNTAG_ON_RESOLVE).
 */
public class WorkflowIssueListener implements TransientStoreSessionListener {
  /**
   * The session this thread is handling at the moment; null when no handling is under way.
   */
  private final ThreadLocal<TransientStoreSession> threadCurrentSession = new ThreadLocal<TransientStoreSession>();

  public void beforeFlushBeforeConstraints(TransientStoreSession session, Set<TransientEntityChange> changes) {
    // The second test stops re-entry when untagging makes the same session call this method again.
    if (((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread() || threadCurrentSession.get() == session) {
      return;
    }
    threadCurrentSession.set(session);
    try {
      for (TransientEntityChange change : changes) {
        Entity entity = change.getTransientEntity();
        // Removed entities and changes to other entity types are skipped before the resolution
        // test.
        if (!(change.getChangeType().equals(EntityChangeType.REMOVE)) && DnqUtils._instanceOf(entity, "Issue") && ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).becomesResolved(entity)) {
          untagOnResolve(entity);
        }
      }
    } finally {
      // Cleared even when untagging throws, so the thread is not left marked after a failure.
      threadCurrentSession.remove();
    }
  }

  private void untagOnResolve(Entity issue) {
    // The tags are copied into a list first, because untagging changes this very link while it is
    // walked.
    for (Entity tag : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "tags")).toListSequence()) {
      if (!(DnqUtils._instanceOf(tag, "IssueTag"))) {
        continue;
      }
      WatchFolderImpl folder = (WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder");
      Entity owner = folder.getOwner(tag);
      // Tags without an owner are left alone. Any other tag is removed only when its owner watches
      // it with the untag-on-resolve rule.
      if (owner != null && folder.isWatched(owner, RuleType.UNTAG_ON_RESOLVE, tag)) {
        ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).untag(issue, tag);
      }
    }
  }

  public void beforeFlushAfterConstraints(TransientStoreSession session, Set<TransientEntityChange> changes) {
    threadCurrentSession.remove();
  }

  public void afterConstraintsFail(TransientStoreSession session, Set<DataIntegrityViolationException> violations) {
    threadCurrentSession.remove();
  }

  public void flushed(TransientStoreSession session, Set<TransientEntityChange> changes) {
    threadCurrentSession.remove();
  }
}
