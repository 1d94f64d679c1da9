/*
 * A sidebar section, titled with the localized Saved Searches message, that lists the user's saved
 * queries from SavedQueryImpl. Its expanded state is kept in the saved-searches flag of the user's
 * profile.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;

public class SavedQuerySidebarSettings extends IssueFolderSidebarSettings<Entity> {
  public SavedQuerySidebarSettings(Entity explicitUser, boolean collapsible) {
    // Whether the section can collapse is decided by whoever constructs it.
    super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuerySidebarSettings.Saved_Searches", new Object[0]), explicitUser, collapsible);
  }

  @Override
  @NotNull
  public Iterable<Entity> getAllSortedFolders() {
    return SavedQueryImpl.getSavedQueries(getUser());
  }

  @Override
  protected boolean getPersistentExpanded() {
    return getUserProfile().isSavedSearchesExpanded();
  }

  @Override
  protected void setPersistentExpanded(boolean value) {
    getUserProfile().setSavedSearchesExpanded(value);
  }
}
