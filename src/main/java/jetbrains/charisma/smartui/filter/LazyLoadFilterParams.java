/*
 * Wraps a list of filter parameters for the filters sidebar so it can be computed later on a
 * background job or right away. Counts, found parameters and loading are passed to a source
 * FilterParams that calculateImpl builds. createFilterParams supplies that source: it groups a
 * field's used values on the given issues by lower-cased name, counts the distinct names, and
 * builds FilterParam entries up to a cap, flagging those that match values in the parsed search
 * query. Until a calculation has run, the getters return -1, false or an empty set.
 */
package jetbrains.charisma.smartui.filter;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

/**
 * Subclasses supply calculateImpl; source and the calculated flag are set together inside one
 * transaction by doCalculate or doCalculateUnlimited.
 */
public abstract class  LazyLoadFilterParams extends FilterParams {
  protected static final Log log = LogFactory.getLog(LazyLoadFilterParams.class);
  private boolean calculated = false;
  /**
   * Null until a calculation has run; each delegating method below checks it and falls back to a
   * default value.
   */
  private FilterParams source;

  public LazyLoadFilterParams() {
    this(true);
  }

  public LazyLoadFilterParams(boolean lazy) {
    // On the reportJobProcessor's dispatcher thread, or when lazy is false, the full uncapped list
    // is computed in the constructor; otherwise nothing is computed until calculate is called.
    if ((((MultiThreadDelegatingJobProcessor) ServiceLocator.getBean("reportJobProcessor")).isDispatcherThread()) || !lazy) {
      doCalculateUnlimited();
    }
  }

  @Override
  public void loadMore() {
    if (source != null) {
      source.loadMore();
    }
  }

  @Override
  public void loadMore(boolean limited) {
    if (source != null) {
      source.loadMore(limited);
    }
  }

  public boolean isCalculated() {
    return calculated;
  }

  /**
   * Returns at once if a result is already present. Otherwise it reads the user, its visible name
   * and the store location on the calling thread, then builds a job on the asyncUIJobProcessor
   * bean that runs doCalculate.
   */
  public void calculate() {
    if (isCalculated()) {
      return;
    }
    final Entity loggedInUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    final String name = ((UserImpl) DnqUtils.getPersistentClassInstance(loggedInUser, "User")).getVisibleName(loggedInUser);
    final String location = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation();

    new Job((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("asyncUIJobProcessor")) {
      protected void execute() throws Throwable {
        // The temporary server principal lets doCalculate run as the requesting user on the job
        // thread; the finally block removes it even when the calculation throws.
        try {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(loggedInUser);
          doCalculate();
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      }

      @Override
      public String getName() {
        return name;
      }

      public String getGroup() {
        return location;
      }
    };
  }

  /**
   * Runs inside a transaction so calculateImpl can read entities; the listener is told only after
   * source is set, and calculated becomes true last.
   */
  public void doCalculate() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        LazyLoadFilterParams.this.source = LazyLoadFilterParams.this.calculateImpl();

        if (filterParamsCalculation != null) {
          filterParamsCalculation.updateFilterParams(LazyLoadFilterParams.this);
        }

        calculated = true;
      }
    });
  }

  public void doCalculateUnlimited() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        LazyLoadFilterParams.this.source = LazyLoadFilterParams.this.calculateImpl();
        // Reloads the source with limited set to false, so the cap on shown names does not apply.
        source.loadMore(false);
        if (filterParamsCalculation != null) {
          filterParamsCalculation.updateFilterParams(LazyLoadFilterParams.this);
        }

        calculated = true;
      }
    });
  }

  public int getTotal() {
    return source == null ? -1 : source.getTotal();
  }

  public boolean getHasQueriedInFound() {
    return source == null ? false : source.getHasQueriedInFound();
  }

  public Set<FilterParam> getFoundParams() {
    return (source == null ? SetSequence.fromSet(new HashSet<FilterParam>()) : source.getFoundParams());
  }

  public abstract FilterParams calculateImpl();

  /**
   * Builds a lazy wrapper whose calculateImpl creates an anonymous FilterParams, attaches the
   * wrapper's filterParamsCalculation listener and loads it once; each later loadMore on that
   * source recomputes the used values from scratch.
   */
  public static FilterParams createFilterParams(Iterable<Entity> issues, Entity singleProject, IField filterGroup, Entity me, boolean useMeValue, IParseResult parseResult, boolean lazy) {
    Set<FilterParam> result = new LinkedHashSet<FilterParam>();
    final boolean temp_lazy = lazy;
    FilterParams lazyParams = new LazyLoadFilterParams(lazy) {
      public FilterParams calculateImpl() {
        FilterParams filterParams = new FilterParams(result) {
          public void loadMore(boolean limited) {
            Iterable<IFieldValue> usedValues = filterGroup.getUsedValues(issues, singleProject, me, useMeValue);

            // Insertion-ordered map keyed by lower-cased name, so values that differ only in case
            // share an entry and names keep the order in which they were first met; for example,
            // Bug, bug and Task give two keys and a total of 2.
            Map<String, Iterable<IFieldValue>> nameToFoundValues = MapSequence.fromMap(new LinkedHashMap<String, Iterable<IFieldValue>>(16, (float) 0.75, false));
            int total = 0;
            for (IFieldValue value : Sequence.fromIterable(usedValues).where(new IWhereFilter<IFieldValue>() {
              public boolean accept(IFieldValue it) {
                return it != null;
              }
            })) {
              String lowerCaseName = value.getName().toLowerCase();
              Iterable<IFieldValue> filterFieldValues = MapSequence.fromMap(nameToFoundValues).get(lowerCaseName);
              // The counter rises only the first time a lower-cased name appears, so total is the
              // number of distinct names, not the number of values.
              if (filterFieldValues == null) {
                total++;
              }
              filterFieldValues = Sequence.fromIterable(filterFieldValues).concat(Sequence.<IFieldValue>singleton(value));
              MapSequence.fromMap(nameToFoundValues).put(lowerCaseName, filterFieldValues);
            }
            int maxShown = 0;
            // Limited lazy loads show 10 names when nothing has been found yet, and otherwise 42
            // more than were already found: with 5 found params the cap is 47. Eager or unlimited
            // loads show every name.
            if (temp_lazy && limited) {
              int paramsSize = SetSequence.fromSet(getFoundParams()).count();
              maxShown = (paramsSize == 0 ? 10 : paramsSize + 42);
            } else {
              maxShown = Integer.MAX_VALUE;
            }

            Set<FilterParam> res = new LinkedHashSet<FilterParam>();
            setHasQueriedInFound(LazyLoadFilterParams.onLoadMore(filterGroup, nameToFoundValues, me, parseResult, maxShown, new _FunctionTypes._void_P1_E0<FilterParam>() {
              public void invoke(FilterParam param) {
                res.add(param);
              }
            }));

            setTotal(total);
            // Replaces the found set rather than adding to it, so each load yields exactly the
            // names within the current cap.
            foundParams = res;

            if (filterParamsCalculation != null) {
              filterParamsCalculation.updateFilterParams(this);
            }
          }
        };
        filterParams.setFilterParamsCalculation(filterParamsCalculation);
        filterParams.loadMore();
        return filterParams;
      }
    };
    lazyParams.setHasQueriedInFound(true);
    return lazyParams;
  }

  /**
   * Builds one FilterParam per name, at most maxShow of them in map order, and passes each to
   * found; returns true when any shown name has a value that the parsed query already searches
   * for.
   */
  private static boolean onLoadMore(IField filterGroup, Map<String, Iterable<IFieldValue>> nameToFoundValues, Entity user, IParseResult parseResult, int maxShow, _FunctionTypes._void_P1_E0<? super FilterParam> found) {
    boolean hasQueriedInFound = false;

    // Filled by the parseResultUtil bean with the values that parseResult searches for in this
    // field.
    Set<IFieldValue> queriedValues = SetSequence.fromSet(new HashSet<IFieldValue>());
    ((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).collectSearchedValues(parseResult, filterGroup, queriedValues);

    for (String name : SetSequence.fromSet(MapSequence.fromMap(nameToFoundValues).keySet()).take(maxShow)) {
      final Set queriedValues1 = queriedValues;
      Iterable<IFieldValue> values = MapSequence.fromMap(nameToFoundValues).get(name);
      // A name counts as queried if any one of its values, including case variants, is among the
      // searched values.
      boolean queriedInFound = Sequence.fromIterable(values).any(new IWhereFilter<IFieldValue>() {
        public boolean accept(IFieldValue it) {
          return SetSequence.fromSet(queriedValues1).contains(it);
        }
      });

      FilterParam filterParam = new FilterParam(filterGroup, queriedInFound, true, values, parseResult, user);
      found.invoke(filterParam);
      // Names beyond maxShow are never checked, so a queried value past the cap does not set the
      // result.
      hasQueriedInFound = hasQueriedInFound || queriedInFound;
    }
    return hasQueriedInFound;
  }
}
