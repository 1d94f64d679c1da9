/*
 * A sidebar section, titled with the localized Projects message, that lists the projects the user
 * may read issues in. Its expanded or collapsed state is read from and written to the projects
 * flag of the user's profile.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.jetbrains.annotations.NotNull;

public class ProjectsSidebarSettings extends IssueFolderSidebarSettings<Entity> {
  public ProjectsSidebarSettings(Entity explicitUser) {
    // The last argument is fixed to true here, whereas the saved-search section takes it from its
    // caller.
    super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectsSidebarSettings.Projects", new Object[0]), explicitUser, true);
  }

  /**
   * The projects whose issues the user may read, by name.
   */
  @Override
  @NotNull
  public Iterable<Entity> getAllSortedFolders() {
    return QueryOperations.query(((Security) ServiceLocator.getBean("security")).getProjects(getUser(), Permission.READ_ISSUE, false), "Project", new SortByProperty(null, "name", true));
  }

  @Override
  protected boolean getPersistentExpanded() {
    return getUserProfile().isProjectsExpanded();
  }

  @Override
  protected void setPersistentExpanded(boolean value) {
    getUserProfile().setProjectsExpanded(value);
  }
}
