/*
 * Sidebar settings for a user's tags. The section title is a localized string and the folder list
 * is the user's tags held in memory. The expanded state is read from and written to the tags flag
 * of the user profile.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;

public class TagsSidebarSettings extends IssueFolderSidebarSettings<Entity> {
  public TagsSidebarSettings(Entity explicitUser) {
    super(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TagsSidebarSettings.Tags", new Object[0]), explicitUser, true);
  }

  @Override
  @NotNull
  public Iterable<Entity> getAllSortedFolders() {
    // Returns the user's tags straight from IssueTagImpl, without any sorting in this method.
    return IssueTagImpl.getTagsInMemory(getUser());
  }

  @Override
  protected boolean getPersistentExpanded() {
    return getUserProfile().isTagsExpanded();
  }

  @Override
  protected void setPersistentExpanded(boolean value) {
    getUserProfile().setTagsExpanded(value);
  }
}
