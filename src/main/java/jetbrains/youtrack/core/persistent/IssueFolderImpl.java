package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.url.UrlUtil;

/**
 * A folder of issues: the common part of projects (ProjectImpl), tags and saved searches (WatchFolderImpl and
 * its subclasses). Subclasses give the access rules, the pinning and the projects a folder's query covers.
 */
public class IssueFolderImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueFolder";
  private static final String NULL_NAME = "<no name>";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  /**
   * What a folder without a name shows.
   */
  public static String getNullName() {
    return NULL_NAME;
  }

  public String getTitle(Entity folder) {
    return (String) PrimitiveAssociationSemantics.get(folder, "name", String.class, NULL_NAME);
  }

  public String getCssClass(Entity folder) {
    return "";
  }

  /**
   * Whether the user may do the operation on the folder: creating needs the permission on the entity type,
   * the rest the permission on the folder's own type.
   */
  public boolean isAccessible(Operation operation, Entity user, Entity folder) {
    if (user == null) {
      return false;
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(folder == null ? __ENTITY_TYPE__ : folder.getType(), operation, user);
  }

  /**
   * A folder the user made and manages himself (not one the program keeps for him, as the star tag).
   */
  public boolean isExplicit(Entity folder) {
    return true;
  }

  /**
   * Whether the folder shows among the user's pinned folders.
   */
  public boolean isNotUnpinned(Entity user, Entity folder) {
    return false;
  }

  public void setPinned(Entity user, boolean pinned, Entity folder) {
  }

  /**
   * The projects the folder's issues are looked for in; empty for all projects.
   */
  public Iterable<Entity> getQueryProjects(Entity folder) {
    return QueryOperations.empty("Project");
  }

  /**
   * The issue list page of the folder, with a query and a page number.
   */
  public String getUrlUnsafe(String query, Integer pageNum, Entity folder) {
    TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("folderId", SpecialFolders.getFqFolderId(folder), converter), new QueryParameter("q", query, converter), new QueryParameter("p", pageNum, converter)});
  }
}
