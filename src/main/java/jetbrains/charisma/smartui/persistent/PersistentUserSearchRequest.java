/*
 * Wraps one SearchRequest entity, and each getter and setter reads or writes a property or link on
 * it directly. Missing page size and detail level fall back to the defaults that SearchRequestImpl
 * also uses for new requests. Custom field visibility is kept as exceptions in one of two links,
 * and predefined field visibility as bits of "visibilityMask". Saved searches are read through the
 * request's owner.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The issue list settings of a user kept in his SearchRequest entity (the settings of the guest are kept in
 * memory, InMemoryUserSearchRequest). Custom fields shown by default are listed in "hiddenFields" when the
 * user hides them, the others in "visibleFields" when he shows them.
 */
public class PersistentUserSearchRequest extends UserSearchRequest {
  /**
   * Every method reads or writes this entity; the user is reached through its "owner" link.
   */
  private final Entity request;

  public PersistentUserSearchRequest(Entity request) {
    this.request = request;
  }

  public int getResultsPerPage() {
    // An unset "pageSize" yields DEFAULT_PAGE_SIZE, which is 25.
    return (Integer) PrimitiveAssociationSemantics.get(request, "pageSize", Integer.class, SearchRequestImpl.DEFAULT_PAGE_SIZE);
  }

  public void setResultsPerPage(int size) {
    PrimitiveAssociationSemantics.set(request, "pageSize", size, Integer.class);
  }

  public Entity getOwner() {
    return AssociationSemantics.getToOne(request, "owner");
  }

  public Entity getDetailLevel() {
    Entity detailLevel = AssociationSemantics.getToOne(request, "detailLevel");
    // With no link, PROPERTIES is returned, the same level SearchRequestImpl sets on new requests.
    return detailLevel != null ? detailLevel : DetailLevelImpl.PROPERTIES.get();
  }

  public void setDetailLevel(Entity detailLevel) {
    DirectedAssociationSemantics.setToOne(request, "detailLevel", detailLevel);
  }

  public boolean isShowHierarchy() {
    // This relies on "showHierarchy" being set, as SearchRequestImpl's constructor does.
    return (Boolean) PrimitiveAssociationSemantics.get(request, "showHierarchy", Boolean.class, null);
  }

  public void setShowHierarchy(boolean showHierarchy) {
    PrimitiveAssociationSemantics.set(request, "showHierarchy", showHierarchy, Boolean.class);
  }

  public Iterable<Entity> getSavedQueries() {
    return SavedQueryImpl.getOwn(getOwner());
  }

  public boolean isVisible(Entity customFieldPrototype) {
    // For example, a field shown by default is visible unless it is listed in "hiddenFields".
    if ((Boolean) PrimitiveAssociationSemantics.get(customFieldPrototype, "defaultVisibility", Boolean.class, null)) {
      return !(QueryOperations.contains(AssociationSemantics.getToMany(request, "hiddenFields"), customFieldPrototype));
    }
    return QueryOperations.contains(AssociationSemantics.getToMany(request, "visibleFields"), customFieldPrototype);
  }

  public void setVisible(Entity customFieldPrototype, boolean value) {
    // The link to use depends only on the field's default visibility, whatever value is requested.
    String link = (Boolean) PrimitiveAssociationSemantics.get(customFieldPrototype, "defaultVisibility", Boolean.class, null) ? "hiddenFields" : "visibleFields";
    // True when the field must be listed. Default-visible with value false gives link
    // "hiddenFields", false == false, so it is added. With value true it is removed.
    // Default-hidden with value true gives "visibleFields", true == true, so it is added.
    boolean listed = (link.equals("visibleFields") == value);
    if (listed) {
      // The contains check keeps the field from being linked twice.
      if (!(QueryOperations.contains(AssociationSemantics.getToMany(request, link), customFieldPrototype))) {
        DirectedAssociationSemantics.createToMany(request, link, customFieldPrototype);
      }
    } else {
      DirectedAssociationSemantics.removeToMany(request, link, customFieldPrototype);
    }
  }

  public boolean isVisible(int filterIndex) {
    // filterIndex is a bit mask and any shared bit counts; for example, mask 6 and filterIndex 4
    // gives 4, so the field is visible.
    return ((Integer) PrimitiveAssociationSemantics.get(request, "visibilityMask", Integer.class, null) & filterIndex) != 0;
  }

  public void setVisible(int filterIndex, boolean value) {
    int mask = (Integer) PrimitiveAssociationSemantics.get(request, "visibilityMask", Integer.class, null);
    // Setting ORs the bits in and clearing ANDs with the complement, leaving other bits unchanged;
    // for example, clearing 4 from mask 6 leaves 2.
    PrimitiveAssociationSemantics.set(request, "visibilityMask", value ? mask | filterIndex : mask & ~filterIndex, Integer.class);
  }

  public Entity save(String queryName, Entity queryFolder, String queryText) {
    // The folder is ignored; this saves the same way as the two-argument form.
    return save(queryName, queryText);
  }

  /**
   * Saves the query under the name (replacing the query of a saved search of that name).
   */
  public Entity save(String queryName, String queryText) {
    // The saved search from findOrCreate then gets the query text and the current time in
    // milliseconds through setQuery.
    Entity savedQuery = SavedQueryImpl.findOrCreate(queryName, queryText, request);
    ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).setQuery(queryText, System.currentTimeMillis(), savedQuery);
    return savedQuery;
  }
}
