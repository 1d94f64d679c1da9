package jetbrains.charisma.smartui.content;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.Widget;

import webr.framework.controller.BaseApplication;

/**
 * Redraws an issue of the list in its window when the issue is changed elsewhere (by another window or user): the
 * refresh waits in the window for its next request. Changes made from the window itself redraw the issue already.
 */
public class IssueItemListener extends EntityAdapter<Entity> {
  private final IssueItem_HtmlTemplateComponent item;
  private final String windowId;

  public IssueItemListener(IssueItem_HtmlTemplateComponent item, String windowId, Entity user) {
    this.item = item;
    this.windowId = windowId;
  }

  public void updatedAsync(Entity old, Entity current) {
    if (!(item.isDestroyed()) && !(windowId != null && windowId.equals(BaseApplication.getCurrentWindowId()))) {
      Widget.addCommandResponseSafe(item, HtmlTemplate.refresh(item));
    }
  }
}
