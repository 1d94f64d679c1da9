/*
 * Edit listener for an issue. The first time the issue is updated or removed while the current
 * window differs from the one the listener was created in, it clones the issue in a new
 * transaction and hands the clone to issueCreated. The clone is flagged tmp and made the draft of
 * the original's draftOwner.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.event.IEventIssueListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;

public abstract class DraftListener extends EditIssueListener {

  /**
   * Window of the current request when the listener is built; the window at each later event is
   * compared with it.
   */
  protected final String windowId = BaseApplication.getCurrentWindowId();
  private volatile boolean newIssueCreated = false;

  public DraftListener(final Entity loggedInUser) {
    super(loggedInUser);
  }

  public void updatedSyncAfterConstraints(Entity old, Entity current) {
    process(old);
  }

  public void removedSyncAfterConstraints(Entity i) {
    process(i);
  }

  private void process(Entity old) {
    // Double-checked with the volatile flag and a lock, so issueCreated runs at most once per
    // listener even with concurrent events.
    if (notEqual(BaseApplication.getCurrentWindowId(), windowId) && !(newIssueCreated)) {
      synchronized (this) {
        if (!newIssueCreated) {
          newIssueCreated = true;
          issueCreated(clone(old));
        }
      }
    }
  }

  public abstract void issueCreated(Entity issue);

  private Entity clone(final Entity old) {
    // Only the string id crosses into the new transaction, where the issue is loaded again by that
    // id.
    final String id = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(old);
    return ((IEventIssueListener) ServiceLocator.getBean("eventIssueListener")).transactionalNew(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity oldIssue = DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(id, Entity.class.getName()), "Issue");
        Entity i = ((IssueImpl) DnqUtils.getPersistentClassInstance(oldIssue, "Issue")).clone(oldIssue);
        PrimitiveAssociationSemantics.set(i, "tmp", true, Boolean.class);
        UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(oldIssue, "draftOwner"), "draft", "draftOwner", i);
        return i;
      }
    });
  }

  /**
   * Null-safe inequality: two nulls count as equal.
   */
  private static boolean notEqual(Object left, Object right) {
    return (left != null ? !(left.equals(right)) : left != right);
  }

}
