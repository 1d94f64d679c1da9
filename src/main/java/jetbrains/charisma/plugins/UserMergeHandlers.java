/*
 * Runs an ordered list of handlers when one user is merged into another or deleted in favour of a
 * successor, then removes the source user. Both operations first reject a user paired with itself
 * and the guest user. They then call each handler in turn and flush the current transient session
 * after each call, with the rule engine told to ignore the current thread. A failed flush reverts
 * the session and rethrows, so later handlers do not run and the user is not removed.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;
import jetbrains.charisma.persistence.user.UserImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class UserMergeHandlers {
  protected static Log log = LogFactory.getLog(UserMergeHandlers.class);
  /**
   * Kept in ascending priority order by setHandlers; while empty, merge and deleteWithSuccessor
   * only run their checks and remove the entity.
   */
  private List<UserMergeHandler> handlers = new ArrayList<UserMergeHandler>();

  public UserMergeHandlers() {
  }

  public void merge(@NotNull final Entity from, @NotNull final Entity into) {
    if (EntityOperations.equals(from, into)) {
      // A removed entity is not attached to the exception, so only the message is passed in that
      // case.
      throw (EntityOperations.isRemoved(from) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't merge a user with itself")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't merge a user with itself", (TransientEntity)from)));
    }
    // The guest check goes through the persistent class instance registered for "User" rather than
    // through the entity itself.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(from, "User")).isGuest(from)) {
      throw (EntityOperations.isRemoved(from) ? new ConstraintsValidationException(new UserConstraintValidationException("Guest user can't be merged into other user")) : new ConstraintsValidationException(new UserConstraintValidationException("Guest user can't be merged into other user", (TransientEntity)from)));
    }
    ListSequence.fromList(handlers).visitAll(new IVisitor<UserMergeHandler>() {
      public void visit(UserMergeHandler it) {
        // An exception thrown by the handler itself is not caught below, so it is neither logged
        // nor followed by a revert here.
        it.userMerged(from, into);
        ((RuleEngine)ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
        try {
          // Flushing after every handler ties a flush failure to the handler whose changes caused
          // it.
          DnqUtils.getCurrentTransientSession().flush();
        } catch (Exception ex) {
          if (log.isWarnEnabled()) {
            log.warn("An error occured during user merge", ex);
          }
          // Reverting drops the changes that failed to flush before the exception leaves the loop.
          DnqUtils.getCurrentTransientSession().revert();
          // Runtime exceptions are rethrown unchanged and checked ones are wrapped.
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          }
          throw new RuntimeException(ex);
        } finally {
          ((RuleEngine)ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
        }
      }
    });
    // Reached only when every handler and flush completed without throwing.
    EntityOperations.remove(from);
  }

  public void deleteWithSuccessor(@NotNull final Entity toDelete, @NotNull final Entity succesor) {
    if (EntityOperations.equals(toDelete, succesor)) {
      throw (EntityOperations.isRemoved(toDelete) ? new ConstraintsValidationException(new UserConstraintValidationException("A user can't be its own successor")) : new ConstraintsValidationException(new UserConstraintValidationException("A user can't be its own successor", (TransientEntity)toDelete)));
    }
    if (((UserImpl)DnqUtils.getPersistentClassInstance(toDelete, "User")).isGuest(toDelete)) {
      throw (EntityOperations.isRemoved(toDelete) ? new ConstraintsValidationException(new UserConstraintValidationException("Guest user can't be deleted")) : new ConstraintsValidationException(new UserConstraintValidationException("Guest user can't be deleted", (TransientEntity)toDelete)));
    }
    // Records whether a caller already set the ignore flag, so the finally block clears only a
    // flag this call set and leaves an outer caller's flag in place.
    boolean ignoredAlready = ((RuleEngine)ServiceLocator.getBean("ruleEngine")).isIgnoreThread();
    if (!(ignoredAlready)) {
      ((RuleEngine)ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    }
    try {
      // The loop sits inside the try so the flag is restored even when a handler or flush throws.
      ListSequence.fromList(handlers).visitAll(new IVisitor<UserMergeHandler>() {
        public void visit(UserMergeHandler it) {
          it.userDeleted(toDelete, succesor);
          try {
            DnqUtils.getCurrentTransientSession().flush();
          } catch (Exception ex) {
            if (log.isWarnEnabled()) {
              log.warn("An error occured during user removal", ex);
            }
            DnqUtils.getCurrentTransientSession().revert();
            if (ex instanceof RuntimeException) {
              throw (RuntimeException) ex;
            }
            throw new RuntimeException(ex);
          }
        }
      });
    } finally {
      if (!(ignoredAlready)) {
        ((RuleEngine)ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    }
    // The entity is removed after the ignore flag has been restored.
    EntityOperations.remove(toDelete);
  }

  public void setHandlers(Collection<UserMergeHandler> handlers) {
    // Appends rather than replaces, so calling this twice accumulates handlers and keeps
    // duplicates.
    ListSequence.fromList(this.handlers).addSequence(CollectionSequence.fromCollection(handlers));
    // Collections.sort is stable, so equal priorities keep their given order; for priorities 10, 5
    // and 20 the run order is 5, 10, 20.
    Collections.<UserMergeHandler>sort(this.handlers, new Comparator<UserMergeHandler>() {
      public int compare(UserMergeHandler one, UserMergeHandler two) {
        return one.priority().compareTo(two.priority());
      }
    });
  }
}
