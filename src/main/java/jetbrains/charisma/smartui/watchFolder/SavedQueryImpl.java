/*
 * Persistence class for "SavedQuery" entities, which are watch folders that also carry a query
 * text, a date and a hidden flag. Each saved query hangs off a search request through the
 * "savedQueries"/"searchRequest" aggregation, and that search request has the owning user. Before
 * a flush, the inherited name checks run, and then a new or renamed saved query is rejected if
 * another one under the same search request has its name. Static constructors and findOrCreate
 * variants build entities, with findOrCreate reusing a match on chosen fields. findHidden keeps
 * the current user's hidden queries, one per trimmed query text.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.youtrack.core.security.Permission;

import org.jetbrains.annotations.NotNull;

public class SavedQueryImpl extends WatchFolderImpl {
  /**
   * Entity type name used to find the registered class instance and to scope every query in this
   * class.
   */
  private static String __ENTITY_TYPE__ = "SavedQuery";
  public static final String ID_PREFIX = "$s$";

  /**
   * Registers this object as the class instance for "SavedQuery". The static constructors and
   * findOrCreate calls look it up through DnqUtils.getPersistentClassInstance.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public boolean isPropertyRequired(String name, Entity object) {
    // "query" is required only for saved searches that are not hidden. Every other property is
    // reported as optional here.
    if (name.equals("query")) {
      return !(Boolean) PrimitiveAssociationSemantics.get(object, "hidden", Boolean.class, null);
    }
    return false;
  }

  public void executeBeforeFlushTrigger(Entity object) {
    super.executeBeforeFlushTrigger(object);
    // Returns early unless the entity is new or its name changed AND another saved query under the
    // same search request has the same name, itself excluded. Example: a user with "Open bugs"
    // creating a second "Open bugs" reaches the throw, while renaming an entry to an unused name
    // returns. Hidden entries are not filtered out of this name check.
    if (!((EntityOperations.isNew(object) || EntityOperations.hasChanges((TransientEntity) object, "name")) && !(QueryOperations.isEmpty(Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(object, "searchRequest"), "savedQueries"), "SavedQuery", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(object, "name", String.class, null))))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity ei) {
        return !(EntityOperations.equals(ei, object));
      }
    }))))) {
      return;
    }
    // The message is the localized duplicate-name text followed by the name in parentheses. The
    // entity is attached to the inner exception only when it has not been removed.
    throw (EntityOperations.isRemoved(object) ?
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuery.A_saved_search_with_this_name_already_exists", new Object[0]) + "(" + (String) PrimitiveAssociationSemantics.get(object, "name", String.class, null) + ")")) :
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuery.A_saved_search_with_this_name_already_exists", new Object[0]) + "(" + (String) PrimitiveAssociationSemantics.get(object, "name", String.class, null) + ")", (TransientEntity) object))
    );
  }


  /**
   * The owner of the search request the saved search belongs to.
   */
  public Entity getOwner(Entity object) {
    // Overrides the direct "owner" link used by WatchFolderImpl, so isOwner and isAccessible judge
    // a saved search by its search request's owner.
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(object, "searchRequest"), "owner");
  }

  /**
   * A hidden saved search is one the program keeps for a query the user ran, not one he saved.
   */
  public boolean isExplicit(Entity object) {
    return !((Boolean) PrimitiveAssociationSemantics.get(object, "hidden", Boolean.class, null));
  }

  /**
   * The saved searches of the user, by name.
   */
  public static Iterable<Entity> getOwn(Entity user) {
    // Hidden entries are excluded, and the sort by "name" is ascending.
    return QueryOperations.query(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "searchRequest"), "savedQueries"), "SavedQuery", new UnaryNot(new PropertyEqual("hidden", Boolean.TRUE))), "SavedQuery", new SortByProperty(null, "name", true));
  }

  /**
   * The saved searches of the user and the ones others share with him, by name.
   */
  public static Iterable<Entity> getSavedQueries(Entity user) {
    // Candidates are all non-hidden saved queries in the store minus the user's own.
    // whereSharedIsVisible then keeps those shared with a group the user is in, so an own query is
    // never listed twice.
    Iterable<Entity> shared = WatchFolderImpl.whereSharedIsVisible(user, QueryOperations.exclude(QueryOperations.query(null, "SavedQuery", new UnaryNot(new PropertyEqual("hidden", Boolean.TRUE))), getOwn(user)));
    return QueryOperations.query(QueryOperations.union(getOwn(user), shared), "SavedQuery", new SortByProperty(null, "name", true));
  }

  public void setQuery(String query, Long date, Entity object) {
    // The date is stored together with the query text, so each change of query also records when
    // it was set.
    PrimitiveAssociationSemantics.set(object, "query", query, String.class);
    PrimitiveAssociationSemantics.set(object, "date", date);
  }

  public String getQuery(Entity object) {
    return (String) PrimitiveAssociationSemantics.get(object, "query", String.class, null);
  }


  /**
   * Adds nothing to the parent's entity. Name, query and search request are left unset, and a
   * blank name fails the flush trigger.
   */
  protected Entity _constructor(String _entityType_) {
    Entity object = super._constructor(_entityType_);

    return object;
  }


  public static Entity constructor() {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }


  protected Entity _constructor(String name, String query, String _entityType_) {
    // The name is set by WatchFolderImpl's constructor. The entity is not linked to any search
    // request here.
    Entity object = super._constructor(name, _entityType_);
    setQuery(query, System.currentTimeMillis(), object);
    return object;
  }


  public static Entity constructor(String name, String query) {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, query, __ENTITY_TYPE__);
  }


  protected Entity _constructor(String name, String query, Entity searchRequest, String _entityType_) {
    // Sets name, query and the current time, then adds the entity to the search request's
    // "savedQueries", which also sets its "searchRequest" link. "hidden" is left unset.
    Entity object = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(object, "name", name, String.class);
    PrimitiveAssociationSemantics.set(object, "query", query, String.class);
    PrimitiveAssociationSemantics.set(object, "date", Long.valueOf(System.currentTimeMillis()));
    AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", object);
    return object;
  }


  private static Entity constructor(String name, String query, Entity searchRequest) {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, query, searchRequest, __ENTITY_TYPE__);
  }


  protected Entity _constructor(String name, String query, Entity searchRequest, boolean hidden, String _entityType_) {
    // Same as the four-argument constructor, plus an explicit "hidden" flag.
    Entity object = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(object, "name", name, String.class);
    PrimitiveAssociationSemantics.set(object, "query", query, String.class);
    PrimitiveAssociationSemantics.set(object, "date", Long.valueOf(System.currentTimeMillis()));
    AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", object);
    PrimitiveAssociationSemantics.set(object, "hidden", Boolean.valueOf(hidden), Boolean.class);
    return object;
  }


  private static Entity constructor(String name, String query, Entity searchRequest, boolean hidden) {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, query, searchRequest, hidden, __ENTITY_TYPE__);
  }


  /**
   * Finds or makes the current user's hidden saved query for a query text. With create=false, or
   * without CREATE_WATCH_FOLDER, it only looks up and may return null.
   */
  public static Entity findHidden(String query, boolean create) {
    // Null becomes "" and other text is trimmed, so "  state: open " and "state: open" share one
    // hidden query.
    query = (query == null ? "" : query == null ? null : query.trim());
    Entity searchRequest = AssociationSemantics.getToOne(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "searchRequest");
    Entity savedQuery;
    if (create && ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      // The match uses query, searchRequest and hidden but not the name, so the "q_" + current
      // millis name only appears on a newly made entity.
      savedQuery = findOrCreate("q_" + System.currentTimeMillis(), query, searchRequest, true, new String[]{"query", "searchRequest", "hidden"});
      // Sets "hidden" to true on the returned entity, whichever way findOrCreate reached it.
      PrimitiveAssociationSemantics.set(savedQuery, "hidden", Boolean.valueOf(true), Boolean.class);
    } else {
      // Takes the first hidden saved query with exactly this text under the current user's search
      // request.
      savedQuery = QueryOperations.getFirst(QueryOperations.query(null, "SavedQuery", new And(new And(new PropertyEqual("query", query), new LinkEqual("searchRequest", searchRequest)), new PropertyEqual("hidden", Boolean.TRUE))));
    }
    return savedQuery;
  }


  /**
   * Matches on name and search request only, so the query text plays no part in choosing an
   * existing entity.
   */
  public static Entity findOrCreate(String name, String query, Entity searchRequest) {
    return findOrCreate(name, query, searchRequest, new String[]{"name", "searchRequest"});
  }

  /**
   * Builds a creator whose query() narrows the candidates by the fields named in queriedParams and
   * whose created() fills in a new entity. The date is read once here, so a "date" filter and the
   * stored date use the same value.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, String fname, String query, Entity searchRequest, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final String capturedName = fname;
    final String capturedQuery = query;
    final Long capturedDate = System.currentTimeMillis();
    final Entity capturedSearchRequest = searchRequest;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        // Starts from the base creator's candidates for this entity type. Each field listed in
        // queriedParams adds one more equality filter.
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("name", capturedName));
        }
        if (queriedParams.contains("query")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("query", capturedQuery));
        }
        if (queriedParams.contains("date")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("date", capturedDate));
        }
        if (queriedParams.contains("searchRequest")) {
          result = QueryOperations.query(result, "SavedQuery", new LinkEqual("searchRequest", capturedSearchRequest));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        // The base creator runs first. Then every field is written, whether or not it was used for
        // matching.
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", capturedName, String.class);
        PrimitiveAssociationSemantics.set(entity, "query", capturedQuery, String.class);
        PrimitiveAssociationSemantics.set(entity, "date", capturedDate);
        AggregationAssociationSemantics.setManyToOne(capturedSearchRequest, "savedQueries", "searchRequest", entity);
      }
    };
  }

  public static Entity findOrCreate(String fname, String query, Entity searchRequest, String[] queriedParamsAry) {
    // Turns the array into the set getEntityCreator checks with contains, and creates through the
    // transient entity store bean.
    return getEntityCreator(__ENTITY_TYPE__, fname, query, searchRequest, BasePersistentClassImpl.buildSet(queriedParamsAry)).create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }

  /**
   * Same as the creator above, with "hidden" as one more field to match on and to store.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, String fname, String query, Entity searchRequest, boolean hidden, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final String capturedName = fname;
    final String capturedQuery = query;
    final Long capturedDate = System.currentTimeMillis();
    final Entity capturedSearchRequest = searchRequest;
    final boolean capturedHidden = hidden;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("name", capturedName));
        }
        if (queriedParams.contains("query")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("query", capturedQuery));
        }
        if (queriedParams.contains("date")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("date", capturedDate));
        }
        if (queriedParams.contains("searchRequest")) {
          result = QueryOperations.query(result, "SavedQuery", new LinkEqual("searchRequest", capturedSearchRequest));
        }
        if (queriedParams.contains("hidden")) {
          // The hidden filter applies only when "hidden" is listed. findHidden lists it so visible
          // queries with the same text are never returned.
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("hidden", capturedHidden));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", capturedName, String.class);
        PrimitiveAssociationSemantics.set(entity, "query", capturedQuery, String.class);
        PrimitiveAssociationSemantics.set(entity, "date", capturedDate);
        AggregationAssociationSemantics.setManyToOne(capturedSearchRequest, "savedQueries", "searchRequest", entity);
        // Written last, after the search-request link, so a new entity always gets the caller's
        // hidden value.
        PrimitiveAssociationSemantics.set(entity, "hidden", Boolean.valueOf(capturedHidden), Boolean.class);
      }
    };
  }

  public static Entity findOrCreate(String fname, String query, Entity searchRequest, boolean hidden, String[] queriedParamsAry) {
    return getEntityCreator(__ENTITY_TYPE__, fname, query, searchRequest, hidden, BasePersistentClassImpl.buildSet(queriedParamsAry)).create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }
}
