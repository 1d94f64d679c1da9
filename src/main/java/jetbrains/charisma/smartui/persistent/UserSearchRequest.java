package jetbrains.charisma.smartui.persistent;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.exodus.entitystore.Entity;

/**
 * A user's settings of the issue list: page size, detail level, tree view, which custom fields show, and his
 * saved searches.
 */
public abstract class UserSearchRequest {
  public abstract int getResultsPerPage();

  public abstract void setResultsPerPage(int size);

  public abstract Entity getOwner();

  public abstract Entity getDetailLevel();

  public abstract void setDetailLevel(Entity detailLevel);

  public abstract boolean isShowHierarchy();

  public abstract void setShowHierarchy(boolean showHierarchy);

  public abstract Iterable<Entity> getSavedQueries();

  public abstract boolean isVisible(Entity customFieldPrototype);

  public abstract void setVisible(Entity customFieldPrototype, boolean value);

  /**
   * Whether the predefined field of the visibility mask shows in the issue list.
   */
  public abstract boolean isVisible(int filterIndex);

  public abstract void setVisible(int filterIndex, boolean value);

  /**
   * Saves a search of the query under the name, in the folder's context; returns the saved search.
   */
  public abstract Entity save(String queryName, Entity queryFolder, String queryText);

  public abstract Entity save(String queryName, String queryText);

  /**
   * The issue list of the query in the folder, with the user's page size.
   */
  public FilterData search(String query, Entity folder) {
    return FilterData.create(query, folder, getOwner(), getResultsPerPage());
  }
}
