/*
 * Watches entity updates and asks the framework to re-render a given template component when the
 * tracked user's own update changed an issue's comments or attachments.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;

public class CommentsIssueListener extends EntityAdapter<Entity> {
  private Entity user;
  private TemplateComponent toBeRefreshed;
  /**
   * Set to true in the constructor and not changed by any code here, so attachment changes also
   * trigger a refresh.
   */
  private boolean refreshAttachments;

  public CommentsIssueListener(Entity user, TemplateComponent toBeRefreshed) {
    this.user = user;
    this.toBeRefreshed = toBeRefreshed;
    this.refreshAttachments = true;
  }

  public void updatedSync(Entity old, Entity current) {
    // Updates whose "updatedBy" is not the tracked user are ignored.
    if (!(EntityOperations.equals(this.user, AssociationSemantics.getToOne(current, "updatedBy")))) {
      return;
    }
    // The old state is cast to TransientEntity because hasChanges needs it to compare the named
    // links.
    if (EntityOperations.hasChanges((TransientEntity) old, "comments") || (this.refreshAttachments && EntityOperations.hasChanges((TransientEntity) old, "attachments"))) {
      Widget.addCommandResponseSafe(this.toBeRefreshed, HtmlTemplate.refresh(this.toBeRefreshed));
    }
  }
}
