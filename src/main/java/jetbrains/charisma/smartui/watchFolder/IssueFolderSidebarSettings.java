/*
 * Base for a named sidebar section of issue folders. Subclasses supply the folders in sorted
 * order, and getFolders splits them into pinned and unpinned for the effective user. The effective
 * user is the explicit user when one was given, else the current user. The expanded state is
 * cached after its first read, and its persistence hooks default to an in-memory field that
 * subclasses can override.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.IssuesListUserProfile;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.jetbrains.annotations.NotNull;

public abstract class IssueFolderSidebarSettings<T extends Entity> {

  private final String name;
  private final Entity explicitUser;
  private final boolean canCollapse;
  private Boolean cachedPersistentExpanded;
  private boolean myPersistentExpanded;

  public IssueFolderSidebarSettings(String name, Entity explicitUser, boolean collapsible) {
    this.name = name;
    this.explicitUser = explicitUser;
    canCollapse = collapsible;
  }

  public String getName() {
    return name;
  }

  public Entity getUser() {
    return EntityOperations.equals(explicitUser, null) ? ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get() : explicitUser;
  }

  public boolean isCollapsible() {
    return canCollapse;
  }

  protected IssuesListUserProfile getUserProfile() {
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getIssuesListUserProfile(getUser());
  }

  /**
   * The user is resolved once before the loop, and each list keeps the order from
   * getAllSortedFolders. A list stays null when no folder falls into it, and Folders then replaces
   * it with an empty list.
   */
  public Folders getFolders() {
    List<T> pinned = null;
    List<T> unpinned = null;
    Entity user = getUser();
    for (T folder : getAllSortedFolders()) {
      if (isPinned(folder, user)) {
        if (pinned == null) {
          pinned = new ArrayList<T>();
        }
        pinned.add(folder);
      } else {
        if (unpinned == null) {
          unpinned = new ArrayList<T>();
        }
        unpinned.add(folder);
      }
    }
    return new Folders((List<Entity>) pinned, (List<Entity>) unpinned);
  }

  protected boolean isPinned(T folder, Entity user) {
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isNotUnpinned(user, folder);
  }

  @NotNull
  public abstract Iterable<T> getAllSortedFolders();

  /**
   * The first read decides the cached value. A section that cannot collapse reports true without
   * reading the persisted value. After that the cache answers until setExpanded replaces it.
   */
  public boolean getExpanded() {
    if (cachedPersistentExpanded == null) {
      cachedPersistentExpanded = !canCollapse || getPersistentExpanded();
    }
    return cachedPersistentExpanded;
  }

  /**
   * Updates the cache and the persisted value together, so later reads skip getPersistentExpanded.
   */
  public void setExpanded(boolean value) {
    cachedPersistentExpanded = value;
    setPersistentExpanded(value);
  }

  protected boolean getPersistentExpanded() {
    return myPersistentExpanded;
  }

  protected void setPersistentExpanded(boolean value) {
    myPersistentExpanded = value;
  }
}
