/*
 * Turns one change of a comment into at most one event on the comment's issue, recorded with
 * EventImpl.record into the transaction's events data, with the comment as target and its text as
 * the value. The branches are tried in order: an added or restored comment, then a deletion, then
 * an edit of the text. Because of that order, a comment restored and edited in the same
 * transaction records only the add.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.EventCategory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records the changes of the comments of issues: a comment added (or restored), deleted, its text edited. The
 * events of a comment removed for good go with it.
 */
public class CommentChangeHandler implements ChangeHandler {

  public void handle(@NotNull TransientEntityChange change, @NotNull InMemoryTransactionEventsData dataContainer, @Nullable EventMarker origin) {
    Entity comment = change.getTransientEntity();
    Entity issue = AssociationSemantics.getToOne(comment, "issue");
    // Nothing is recorded for a removed comment or one without an issue; a removed comment's
    // events are its children and go with it.
    if (change.getChangeType() == EntityChangeType.REMOVE || EntityOperations.equals(issue, null)) {
      return;
    }
    String text = PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
    boolean deleted = (Boolean) PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, null);
    // A deleted flag that changed to false is a restore, so the comment is shown again as added
    // ("Commented:").
    if (change.getChangeType() == EntityChangeType.ADD || (EntityOperations.hasChanges(comment, "deleted") && !(deleted))) {
      EventImpl.record(InMemoryEventType.ADD, EventCategory.COMMENT, issue, comment, null, null, text, dataContainer, origin);
    } else if (EntityOperations.hasChanges(comment, "deleted")) {
      EventImpl.record(InMemoryEventType.REMOVE, EventCategory.COMMENT, issue, comment, null, text, null, dataContainer, origin);
    } else if (EntityOperations.hasChanges(comment, "text")) {
      // The old text comes from the snapshot, which holds the comment as it was before the
      // transaction.
      EventImpl.record(InMemoryEventType.MODIFY_PROPERTY, EventCategory.COMMENT, issue, comment, "text", PrimitiveAssociationSemantics.getBlobAsString(change.getSnapshotEntity(), "text"), text, dataContainer, origin);
    }
  }

  public String getTypeName() {
    return "IssueComment";
  }
}
