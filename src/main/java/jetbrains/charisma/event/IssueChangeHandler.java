/*
 * Turns one change of an issue into events on that issue. A reported issue, whether new or a
 * former draft, gets a single ADD event that holds its summary. A later change gets one
 * MODIFY_PROPERTY event for each changed field: the summary, the description and each custom field
 * of the issue's project. Old values come from the change's snapshot and new ones from the issue.
 * Removed issues and drafts record nothing.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventCategory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records the changes of reported issues: an issue reported (new, or a draft becoming an issue), its summary,
 * description and custom field values changed. Drafts are not recorded; the events of a removed issue go with it.
 */
public class IssueChangeHandler implements ChangeHandler {

  public void handle(@NotNull TransientEntityChange change, @NotNull InMemoryTransactionEventsData data, @Nullable EventMarker origin) {
    Entity issue = change.getTransientEntity();
    if (change.getChangeType() == EntityChangeType.REMOVE) {
      return;
    }
    IssueImpl issues = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    if (issues.isDraft(issue)) {
      return;
    }
    String summary = (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
    // The method returns after the ADD, so fields set while the issue is created are not recorded
    // as separate changes.
    if (change.getChangeType() == EntityChangeType.ADD || issues.becomesReported(issue)) {
      EventImpl.record(InMemoryEventType.ADD, EventCategory.ISSUE, issue, issue, null, null, summary, data, origin);
      return;
    }
    Entity old = change.getSnapshotEntity();
    if (EntityOperations.hasChanges(issue, "summary")) {
      EventImpl.record(InMemoryEventType.MODIFY_PROPERTY, EventCategory.ISSUE, issue, issue, "summary", (String) PrimitiveAssociationSemantics.get(old, "summary", String.class, null), summary, data, origin);
    }
    if (EntityOperations.hasChanges(issue, "description")) {
      EventImpl.record(InMemoryEventType.MODIFY_PROPERTY, EventCategory.ISSUE, issue, issue, "description", PrimitiveAssociationSemantics.getBlobAsString(old, "description"), PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), data, origin);
    }
    // A field counts as changed when the issue property named by its prototype's id changed. The
    // event is named by the prototype's name presentation, and both values use the field's value
    // presentation, taken from the snapshot and from the issue.
    for (Entity field : AssociationSemantics.getToMany(issues.getProject(issue), "fields")) {
      ProjectCustomFieldImpl fields = (ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField");
      Entity prototype = fields.getPrototype(field);
      AbstractCustomFieldPrototypeImpl prototypes = (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype");
      if (EntityOperations.hasChanges(issue, prototypes.getId(prototype))) {
        EventImpl.record(InMemoryEventType.MODIFY_PROPERTY, EventCategory.ISSUE, issue, issue, prototypes.getNamePresentation(prototype), fields.getValuePresentation(old, field), fields.getValuePresentation(issue, field), data, origin);
      }
    }
  }

  public String getTypeName() {
    return "Issue";
  }
}
