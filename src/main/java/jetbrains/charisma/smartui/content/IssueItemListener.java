package jetbrains.charisma.smartui.content;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.Widget;

/**
 * Redraws an issue of the list in its window when the issue is changed: by the window itself (the toolbar's tags) in
 * the answer, by another window or user when the window makes its next request.
 */
public class IssueItemListener extends EntityAdapter<Entity> {
  private final IssueItem_HtmlTemplateComponent item;

  public IssueItemListener(IssueItem_HtmlTemplateComponent item, String windowId, Entity user) {
    this.item = item;
  }

  public void updatedAsync(Entity old, Entity current) {
    if (!(item.isDestroyed())) {
      Widget.addCommandResponseSafe(item, HtmlTemplate.refresh(item));
    }
  }
}
