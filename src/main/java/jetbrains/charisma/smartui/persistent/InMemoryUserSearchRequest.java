/*
 * Keeps one visitor's search preferences in memory rather than in stored entities: page size,
 * detail level, a hierarchy flag, a bit mask of predefined field visibility, and per-custom-field
 * visibility exceptions. Each setting lives in a volatile field or a copy-on-write set, so a read
 * on another thread sees the latest write. The owner is looked up through the user service on
 * every call. Saved queries are always empty and both save overloads throw, so callers cannot
 * persist searches through this request.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IField;

public class InMemoryUserSearchRequest extends UserSearchRequest {

  private volatile int pageSize = 25;
  private volatile Entity detailLevel = DetailLevelImpl.PROPERTIES.get();
  private volatile int mask = 0;
  private volatile boolean showHierarchy = false;
  private final Set<Entity> visibleFields = new CopyOnWriteArraySet<Entity>();
  private final Set<Entity> hiddenFields = new CopyOnWriteArraySet<Entity>();

  /**
   * A new request starts with the mask bits of the predefinedFieldBy, predefinedFieldComments and
   * predefinedFieldTag fields switched on, so those three fields are visible until someone clears
   * them.
   */
  public InMemoryUserSearchRequest() {
    setVisible(((IField) ServiceLocator.getBean("predefinedFieldBy")).getVisibilityMask(), true);
    setVisible(((IField) ServiceLocator.getBean("predefinedFieldComments")).getVisibilityMask(), true);
    setVisible(((IField) ServiceLocator.getBean("predefinedFieldTag")).getVisibilityMask(), true);
  }

  @Override
  public int getResultsPerPage() {
    return pageSize;
  }

  @Override
  public void setResultsPerPage(int size) {
    pageSize = size;
  }

  @Override
  public Entity getOwner() {
    return ((UserService) ServiceLocator.getBean("userService")).checkGuest();
  }

  @Override
  public Entity getDetailLevel() {
    return detailLevel;
  }

  @Override
  public void setDetailLevel(Entity detailLevel) {
    this.detailLevel = detailLevel;
  }

  @Override
  public Iterable<Entity> getSavedQueries() {
    return QueryOperations.<Entity>empty("SavedQuery");
  }

  public void setShowHierarchy(boolean showHierarchy) {
    this.showHierarchy = showHierarchy;
  }

  public boolean isShowHierarchy() {
    return showHierarchy;
  }

  /**
   * Returns true when any bit of filterIndex is set in the mask, so a combined index such as
   * 0b0110 counts as visible if either of its two bits is on.
   */
  public boolean isVisible(int filterIndex) {
    return (this.mask & filterIndex) != 0;
  }

  /**
   * Setting ORs the bits into the mask, and clearing ANDs the mask with their complement; for
   * example, with mask 0b0101, clearing 0b0100 leaves 0b0001 and does not touch the other bits.
   */
  public void setVisible(int filterIndex, boolean value) {
    if (value) this.mask = this.mask | filterIndex;
    else this.mask = this.mask & (~filterIndex);
  }

  /**
   * Each set stores only exceptions to a field's defaultVisibility: a field that is visible by
   * default is shown unless it is listed in hiddenFields, and a field that is hidden by default is
   * shown only if it is listed in visibleFields.
   */
  @Override
  public boolean isVisible(Entity customFieldPrototype) {
    return PrimitiveAssociationSemantics.<Boolean>get(customFieldPrototype, "defaultVisibility", Boolean.class, null) ? !hiddenFields.contains(customFieldPrototype) : visibleFields.contains(customFieldPrototype);
  }

  @Override
  public void setVisible(Entity customFieldPrototype, boolean value) {
    if (PrimitiveAssociationSemantics.<Boolean>get(customFieldPrototype, "defaultVisibility", Boolean.class, null)) {
      if (value) hiddenFields.remove(customFieldPrototype);
      else hiddenFields.add(customFieldPrototype);
    } else {
      if (value) visibleFields.add(customFieldPrototype);
      else visibleFields.remove(customFieldPrototype);
    }
  }

  @Override
  public Entity save(String queryName, Entity queryFolder, String queryText) {
    throw new UnsupportedOperationException("Immutable user profile doesn't support persistent saved searches");
  }

  @Override
  public Entity save(String queryName, String queryText) {
    throw new UnsupportedOperationException("Immutable user profile doesn't support persistent saved searches");
  }

}
