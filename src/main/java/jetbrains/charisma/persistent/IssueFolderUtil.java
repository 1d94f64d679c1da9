/*
 * Resolves issue folder ids to entities and picks behavior per folder type. An id is lower-cased
 * first; a "$t$-" prefix then maps it to a tag, "$s$-" to a saved query, and anything else is
 * looked up as a project the current user can read. getOrderedIssuesProvider applies the same
 * prefix tests to a folder's own id to choose the matching provider class. getContextFolder
 * chooses the folder for a request from an explicit folder, a project name, or the user's profile
 * default.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueFolderUtil {
  protected static Log log = LogFactory.getLog(IssueFolderUtil.class);

  @NotNull
  public static Iterable<Entity> findByIds(Iterable<String> ids) {
    // Starts from an empty IssueFolder query and unions in each folder found, so the result stays
    // a query. The wrapper lets the anonymous visitor reassign it.
    final Wrappers._T<Iterable<Entity>> result = new Wrappers._T(QueryOperations.<Entity>empty("IssueFolder"));
    if (ids != null) {
      Sequence.fromIterable(ids).visitAll(new IVisitor<String>() {
        public void visit(final String it) {
          // Each id is resolved on its own: an id that finds nothing is skipped, and a lookup
          // error is logged and skipped, so one bad id does not drop the rest.
          try {
            Entity folder = IssueFolderUtil.findById(it);
            if (!(EntityOperations.equals(folder, null))) {
              result.value = QueryOperations.union(result.value, QueryOperations.singleton(folder));
            }
          } catch (Throwable e) {
            if (log.isErrorEnabled()) {
              log.error("Cannot find issue folder by id " + it, e);
            }
          }
        }
      });
    }
    return result.value;
  }

  @Nullable
  public static Entity findById(@Nullable String fqFolderId) {
    if (fqFolderId == null || fqFolderId.length() == 0) {
      return null;
    }
    // Lower-casing before the prefix checks makes them case-insensitive; the project lookup also
    // receives the lower-cased id.
    fqFolderId = fqFolderId.toLowerCase();
    if (IssueFolderUtil.isTag(fqFolderId)) {
      // Skips the three-character marker plus the dash, e.g. "$t$-abc" yields "abc" as the tag id.
      return WatchFolderImpl.fromId("IssueTag", StringUtils.substring(fqFolderId, "$t$".length() + 1));
    }
    if (IssueFolderUtil.isSavedQuery(fqFolderId)) {
      return WatchFolderImpl.fromId("SavedQuery", StringUtils.substring(fqFolderId, "$s$".length() + 1));
    }
    return ProjectImpl.findReadableProject(fqFolderId, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  private static boolean isSavedQuery(String fqFolderId) {
    return fqFolderId.startsWith("$s$-");
  }

  private static boolean isTag(String fqFolderId) {
    return fqFolderId.startsWith("$t$-");
  }

  @Nullable
  public static OrderedIssuesProvider getOrderedIssuesProvider(Entity folder) {
    // The folder's own fully qualified id decides which provider is used; a folder with no id gets
    // no provider.
    String fqFolderId = SpecialFolders.getFqFolderId(folder);
    if (fqFolderId == null || fqFolderId.length() == 0) {
      return null;
    }
    fqFolderId = fqFolderId.toLowerCase();
    if (IssueFolderUtil.isTag(fqFolderId)) {
      return new IssueTagOrderedIssuesProvider(DnqUtils.cast(folder, "IssueTag"));
    }
    if (IssueFolderUtil.isSavedQuery(fqFolderId)) {
      return new SavedQueryOrderedIssuesProvider(DnqUtils.cast(folder, "SavedQuery"));
    }
    // Any id without a tag or saved-query prefix is treated as a project, and the folder is cast
    // to that type.
    return new ProjectOrderedIssuesProvider(DnqUtils.cast(folder, "Project"));
  }

  public static Entity getContextFolder(Entity currentCtxFolder, String projectName, String query) {
    // Priority order: an existing context folder first, then a readable project with the given
    // name, then no folder when a query is present, and otherwise the user's default filter
    // folder.
    if (!(EntityOperations.equals(currentCtxFolder, null))) {
      return currentCtxFolder;
    }
    Entity project;
    if (projectName != null && projectName.length() > 0 && !(EntityOperations.equals(project = ProjectImpl.findReadableProject(projectName, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), null))) {
      return project;
    }
    // Reached only when no readable project matched. A non-empty query then means no folder
    // context, so the profile default is not used.
    if (query != null && query.length() > 0) {
      return null;
    }
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getFilterFolder();
  }
}
